/*
 * Runs the village festival screen as a two-step sequence driven by the next button and the scene
 * counter. onCreate snapshots villager satisfaction from buildings and items. On first creation
 * only, it also records one used item per building returned by three building-count queries. The
 * first press logs the festival and recomputes satisfaction. It then compares hundred-point levels
 * with the snapshot and either announces a level change or awards a random item, saving the level
 * to preferences. The second press moves to VillageActivity and finishes. scene and satisfaction
 * are saved in the instance state, so a recreated screen resumes at the same step with the same
 * baseline. Three share listeners post a festival message through web intents or the LINE app.
 */
package net.obdefen.myojiBakumatsu;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;

import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.URLEncoder;
import java.util.Map;

public class FestivalActivity extends TemplateGameMainActivity {
	MyojiBakumatsuData myojiBakumatsuData;
	SQLiteDatabase myojiBakumatsuDataDb;
    MyojiBakumatsuUserData myojiBakumatsuUserData;
    SQLiteDatabase myojiBakumatsuUserDataDb;
    
    /**
     * Step counter: 1 means the festival result has not been shown yet; any other value makes the
     * next button leave for the village screen.
     */
    int scene = 1;
    /**
     * Satisfaction total captured before the festival; it is the baseline for the level comparison
     * in nextListener.
     */
    int satisfaction = 0;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
    	setContentView(R.layout.festival);
    	
        // 次へボタン設定
    	((Button)findViewById(R.id.nextButton)).setOnClickListener(nextListener);

    	// データベース取得
        scene = savedInstanceState == null ? 1 : savedInstanceState.getInt("scene", 1);
        myojiBakumatsuData = MyojiBakumatsuData.getInstance(FestivalActivity.this, getResources().getAssets());
        myojiBakumatsuDataDb = myojiBakumatsuData.getReadableDatabase();
        myojiBakumatsuUserData = MyojiBakumatsuUserData.getInstance(FestivalActivity.this, getResources().getAssets());
        myojiBakumatsuUserDataDb = myojiBakumatsuUserData.getReadableDatabase();

        //プリファレンス取得
        SharedPreferences preferences = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);

    	//コメント表示
        ((TextView)findViewById(R.id.commentsTextView)).setText(preferences.getString("myoji", "") + "さま、今日は村祭りですぞ。村人たちも楽しそうで何より。");

        //祭前の満足度を取得
        satisfaction += myojiBakumatsuUserData.getSatisfactionBuildings();
        satisfaction += myojiBakumatsuUserData.getSatisfactionItem();
        // On recreation the saved value replaces the fresh recount, so the comparison still uses
        // the baseline taken when the screen first opened.
        if (savedInstanceState != null) {
            satisfaction = savedInstanceState.getInt("satisfaction", satisfaction);
        }
        
        //対象建物の数だけアイテムを使用済みにする
        if (savedInstanceState == null)
        for (int i=0; i<myojiBakumatsuUserData.getBuildingCount(386) + myojiBakumatsuUserData.getBuildingCount(387) + myojiBakumatsuUserData.getBuildingCount(466); i++) {
            // Inserts the same item record once per counted building; for example, building counts
            // of 2, 1 and 0 give three inserts. The savedInstanceState == null check keeps a
            // rotated or restored screen from inserting them again. The loop bound is re-evaluated
            // on every pass.
            Map item = myojiBakumatsuData.getItem(614);
            //使用済みアイテムに加える
            myojiBakumatsuUserData.insertUsedItem(item);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keys must match the ones read back in onCreate.
        outState.putInt("scene", scene);
        outState.putInt("satisfaction", satisfaction);
    }
    
    View.OnClickListener nextListener = new View.OnClickListener() {
        public void onClick(final View v) {
        	Button nextButton = (Button)findViewById(R.id.nextButton);
        	// First press only: reveals the share table and wires the share buttons, so sharing is
        	// unavailable before the result step.
        	if (scene == 1) {
                ((TextView)findViewById(R.id.commentsTextView)).setText("祭により、村人の満足度が上がりました");
                nextButton.setText("OK");
                ((TableLayout)findViewById(R.id.tableLayout)).setVisibility(View.VISIBLE);
                ((Button)findViewById(R.id.twitterButton)).setOnClickListener(tweetListener);
                ((Button)findViewById(R.id.facebookButton)).setOnClickListener(facebookListener);
                ((Button)findViewById(R.id.lineButton)).setOnClickListener(lineListener);
        		
                //村の履歴登録
                myojiBakumatsuUserData.insertVillageHistory("村で祭が開かれました", "15");
            	
        		//プリファレンス取得
                SharedPreferences preferences = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
            	// One editor is shared by both level branches below; each branch commits it.
            	SharedPreferences.Editor editor = preferences.edit();
                
                //村人の満足度を算出
                int newSatisfaction = 0;
                // Same two sources as the onCreate snapshot, so the two totals can be compared
                // directly.
                newSatisfaction += myojiBakumatsuUserData.getSatisfactionBuildings();
                newSatisfaction += myojiBakumatsuUserData.getSatisfactionItem();

                //満足度から算出したレベルを算出
                int oldLevel = satisfaction / 100;
                int newLevel = newSatisfaction / 100;
                //現在のレベルと新しいレベルが違う
                if (oldLevel != newLevel) {
                	//新しいレベルが３の倍数
                	//かつ、新しいレベルが保存済みのレベルよりも大きい場合はアイテムをゲット
                	//それ以外はレベルアップのみ通知
                	if (newLevel % 3 != 0 || newLevel <= preferences.getInt("satisfactionLevel", 0)) {
                		// Plain notice unless the new level is a multiple of 3 and above the
                		// stored "satisfactionLevel", which defaults to 0. For example, new level
                		// 3 with stored 2 gives an item, new level 3 with stored 3 gives only this
                		// notice, and new level 4 always gives only this notice.
                		new AlertDialog.Builder(new ContextThemeWrapper(FestivalActivity.this, R.style.MyDialogTheme))
                		.setTitle("満足度")
                		.setMessage("村人の満足度レベルが" + newLevel + "に上がりました！")
                		.setNegativeButton("OK", null)
                		.show().setCanceledOnTouchOutside(false);

                		// The stored level is overwritten even without a reward, which is what
                		// blocks repeat rewards at a level already reached.
                		editor.putInt("satisfactionLevel", newLevel);
                		editor.commit();
                        myojiBakumatsuUserData.insertVillageHistory("村人の満足度レベルが" + newLevel + "に上がりました！", "20");
                	}
                	else {
                		//ランダムにアイテムを選ぶ
    	                double random = Math.random()*35;
    	                // Math.random()*35 lies in [0, 35); truncation gives 0 to 34, so itemId
    	                // ranges from 569 to 603.
    	                int itemId = 569 + (int)random;
    	                Map item = myojiBakumatsuData.getItem(itemId);

                        //プレイヤーがアイテムを手に入れる
                        myojiBakumatsuUserData.insertItem(item);

                		// ダイアログ作成
                        final Dialog resultDialog = new Dialog(new ContextThemeWrapper(FestivalActivity.this, R.style.MyDialogTheme));
                        resultDialog.setContentView(R.layout.result_dialog);
                        resultDialog.setTitle("満足度");
                        TextView titleTextView = (TextView) resultDialog.findViewById(R.id.titleTextView);
                        titleTextView.setText("");
                        TextView messageTextView = (TextView) resultDialog.findViewById(R.id.messageTextView);
                        messageTextView.setText("村人の満足度レベルが" + newLevel + "に上がり、" + item.get("item_name") + "を手に入れました！");

                        // Kind "1" maps to item/1/, kinds "2" and "3" share item/2/, and "4" and
                        // "5" map to their own folders. Any other kind leaves the folder empty, so
                        // the image is opened from the asset root. Failures are swallowed and
                        // leave the image view blank.
                        String folder = "";
                        try {
                            // アイテム種類によって画像格納フォルダを変更
                            if (item.get("item_kind").toString().equals("1")) {
                            	folder = "item/1/";
                            } else if (item.get("item_kind").toString().equals("2") || item.get("item_kind").toString().equals("3")) {
                            	folder = "item/2/";
                            } else if (item.get("item_kind").toString().equals("4")) {
                            	folder = "item/4/";
                            } else if (item.get("item_kind").toString().equals("5")) {
                            	folder = "item/5/";
                            }

                            InputStream in = getResources().getAssets().open(folder + item.get("item_image").toString());
                            Bitmap bitmap = BitmapFactory.decodeStream(in);
                            SoftReference softBmp = new SoftReference<Bitmap>(bitmap);
                            ImageView imageView = (ImageView) resultDialog.findViewById(R.id.imageView);
                            imageView.setImageBitmap((Bitmap) softBmp.get());
                            in.close();
                        }
                        catch (Exception ex) {

                        }

                        //OKボタン
                        resultDialog.findViewById(R.id.okButton).setOnClickListener(
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    resultDialog.dismiss();
                                }
                            }
                        );
                        
                        resultDialog.show();

                        // Saved after the reward, so this level cannot earn a second item in a
                        // later festival.
                        editor.putInt("satisfactionLevel", newLevel);
                		editor.commit();
                		myojiBakumatsuUserData.insertVillageHistory("村人の満足度レベルが" + newLevel + "に上がり、" + item.get("item_name") + "を手に入れました！", "20");
                	}
                }
            }
        	else {
                // Reached on any press after the first.
                Intent intent = new Intent(FestivalActivity.this, VillageActivity.class);
                startActivity(intent);
                FestivalActivity.this.finish();
            }
        	
        	// Runs after both branches, moving scene from 1 to 2 after the result step.
        	scene++;
        }
    };

	/**
	 * Builds a message with the player's surname and the store link, URL-encodes it as UTF-8 and
	 * opens the tweet web intent. Encoding or launch errors are only printed to the stack trace.
	 */
	View.OnClickListener tweetListener = new View.OnClickListener() {
		public void onClick(View v) {
			try {
				String tweet = "";
	
				//ツイート送信
				SharedPreferences preferences = getSharedPreferences(
						getText(R.string.prefs_name).toString(), MODE_PRIVATE);
	
				tweet = "【幕末村を作ろう】"
						+ preferences.getString("myoji", "")
						+ "村で祭が開かれました"
						+ " https://play.google.com/store/apps/details?id=net.obdefen.myojiBakumatsu #幕末村";
	
				// テキストを指定してインテントを発行
				Intent intent = new Intent(
						Intent.ACTION_VIEW,
						Uri.parse("https://twitter.com/intent/tweet?text="
								+ URLEncoder.encode(tweet, "utf-8")));
				// New and multiple task flags start the share in its own task, separate from this
				// screen.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
				FestivalActivity.this.startActivity(intent);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

    
	/**
	 * Same message pattern as the tweet, passed as the feed dialog's description; the link
	 * parameter is already percent-encoded in the literal and is not passed through URLEncoder.
	 */
	View.OnClickListener facebookListener = new View.OnClickListener() {
		public void onClick(View v) {
			try {
				String message = "";

				//プリファレンス取得
				SharedPreferences preferences = getSharedPreferences(
						getText(R.string.prefs_name).toString(), MODE_PRIVATE);

				message = "【幕末村を作ろう】"
						+ preferences.getString("myoji", "")
						+ "村で祭が開かれました https://play.google.com/store/apps/details?id=net.obdefen.myojiBakumatsu ";

				// テキストを指定してインテントを発行
				Intent intent = new Intent(
						Intent.ACTION_VIEW,
						Uri.parse("https://www.facebook.com/dialog/feed?"
								+ "app_id=YOUR_FACEBOOK_APP_ID&"
								+ "display=popup&"
								+ "description=" + URLEncoder.encode(message,"utf-8") + "&"
								+ "link=https%3A%2F%2Fplay.google.com%2Fstore%2Fapps%2Fdetails%3Fid%3Dnet.obdefen.myojiBakumatsu&"
								+ "redirect_uri=http://game-site.example"));
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
				FestivalActivity.this.startActivity(intent);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
    
    /**
     * Checks for the LINE package before building the intent. A NameNotFoundException shows an
     * "not installed" dialog instead of launching; any other exception is printed.
     */
    View.OnClickListener lineListener = new View.OnClickListener() {
        public void onClick(final View v) {
            try {
                PackageManager pack = getPackageManager();
                try {
                	// LINEがインストールされているか確認
                	pack.getApplicationInfo("jp.naver.line.android", 0);

                	//LINEを起動
					String message = "";
					
					//プリファレンス取得
					SharedPreferences preferences = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
					
					message = "【幕末村を作ろう】" + preferences.getString("myoji", "") + "村で祭が開かれました https://play.google.com/store/apps/details?id=net.obdefen.myojiBakumatsu ";
					
					Uri lineUri = null;
					//ＬＩＮＥのURLスキーマを使用する
					lineUri = Uri.parse("line://msg/text/" + URLEncoder.encode(message,"utf-8"));
					
					//ＬＩＮＥを立ち上げる
					Intent intent = new Intent(Intent.ACTION_VIEW, lineUri);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
					FestivalActivity.this.startActivity(intent);
                    
                }catch(PackageManager.NameNotFoundException e) {
					// LINEがインストールされていない場合の処理
					AlertDialog.Builder dlg = new AlertDialog.Builder(new ContextThemeWrapper(FestivalActivity.this, R.style.MyDialogTheme));
					
					// The positive OK button has a null listener, so it only closes the dialog.
					dlg.setTitle("").setMessage("LINEがインストールされていません").setPositiveButton(
					"OK", null).show().setCanceledOnTouchOutside(false);
                }
            }
            catch (Exception ex) {
            	ex.printStackTrace();
            }
        }
    };
    
	/**
	 * Only defers to the superclass; the festival flow keeps no start or stop state of its own.
	 */
	@Override
	public void onStart(){
		super.onStart();
	}
	
	@Override
	public void onStop(){
		super.onStop();
	}
}
