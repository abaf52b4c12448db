/*
 * Runs a two-step village event screen. The first press of the next button shows the outcome,
 * reveals the share buttons, records the event in the user history and checks whether the
 * villagers' satisfaction crossed a hundred-point level. The second press opens VillageActivity
 * and finishes. onCreate loads both data singletons, takes the satisfaction baseline before the
 * event and, on a fresh start, records one used item per counted house. The step and the baseline
 * are saved in the instance state, so recreation neither repeats those writes nor loses the
 * pre-event baseline. Reached levels are stored in shared preferences, which gate the item reward.
 * The share listeners post a fixed message with the stored village name to Twitter, Facebook or
 * LINE.
 */
package net.obdefen.myojiBakumatsu;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;

import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.URLEncoder;
import java.util.Map;

public class NoActivity extends TemplateGameMainActivity {
	
	MyojiBakumatsuData myojiBakumatsuData;
	MyojiBakumatsuUserData myojiBakumatsuUserData;

	SQLiteDatabase myojiBakumatsuDataDb;
	SQLiteDatabase myojiBakumatsuUserDataDb;

	/**
	 * Stays 1 until the first press; any larger value makes the next press leave for
	 * VillageActivity.
	 */
	int scene = 1;

	/**
	 * Satisfaction total from before this event, summed in onCreate or restored from saved state;
	 * only its hundreds bucket is compared.
	 */
	int satisfaction = 0;

	OnClickListener nextListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			final Button nextButton = (Button) findViewById(R.id.nextButton);
			if(scene == 1) {
				TextView commentsTextView = (TextView) findViewById(R.id.commentsTextView);
				commentsTextView.setText("能会により、村人の満足度が上がりました");
				nextButton.setText("OK");

				TableLayout tableLayout = (TableLayout) findViewById(R.id.tableLayout);
				tableLayout.setVisibility(View.VISIBLE);

				Button twitterButton = (Button) findViewById(R.id.twitterButton);
				twitterButton.setOnClickListener(tweetListener);
				Button facebookButton = (Button) findViewById(R.id.facebookButton);
				facebookButton.setOnClickListener(facebookListener);
				Button lineButton = (Button) findViewById(R.id.lineButton);
				lineButton.setOnClickListener(lineListener);

				// Recorded before satisfaction is recomputed below, so updateSatisfaction includes
				// any effect these user-data writes have on the totals.
				myojiBakumatsuUserData.insertVillageHistory("村で能会が開かれました", "15");

				SharedPreferences pref = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
				Editor editor = pref.edit();

				int updateSatisfaction = 0 + myojiBakumatsuUserData.getSatisfactionBuildings() + myojiBakumatsuUserData.getSatisfactionItem();

				// Integer division puts points into levels; for example, 299 gives level 2 and 300
				// gives level 3.
				int updateSatisfactionLevel = updateSatisfaction / 100;

				int satisfactionLevel = satisfaction / 100;

				// Any change of bucket since the baseline shows exactly one dialog. A change that
				// lands on a multiple of three above the stored level also grants an item. For
				// example, going from level 2 to 3 with 2 stored grants an item, but reaching 3
				// again later with 3 stored shows only the plain dialog.
				if(satisfactionLevel != updateSatisfactionLevel) {
					// 満足度LV
					if(updateSatisfactionLevel % 3 == 0 && updateSatisfactionLevel > pref.getInt("satisfactionLevel", 0)) {

						// Math.random() is always below 1, so the id falls between 569 and 603
						// inclusive.
						int itemId = 569 + (int)(Math.random() * 35);

						Map<String,String> itemData = myojiBakumatsuData.getItem(itemId);

						//アイテム所持数
						myojiBakumatsuUserData.insertItem(itemData);

						// A custom dialog layout is used here so that the reward can show the
						// item's image next to the message.
						final Dialog resultDialog = new Dialog(new ContextThemeWrapper(NoActivity.this, R.style.MyDialogTheme));
						resultDialog.setContentView(R.layout.result_dialog);
						resultDialog.setTitle("満足度");
						final TextView titleTextView = (TextView)resultDialog.findViewById(R.id.titleTextView);
						titleTextView.setText("");
						TextView messageTextView = (TextView)resultDialog.findViewById(R.id.messageTextView);
						messageTextView.setText("村人の満足度レベルが" + updateSatisfactionLevel + "に上がり、" + itemData.get("item_name") + "を手に入れました！");

						// The image folder comes from item_kind: kinds 1, 4 and 5 have their own
						// folders, and 2 and 3 share item/2/. Any other kind leaves fileDir empty,
						// so the name is looked up at the asset root. A missing asset or a null
						// field throws and is swallowed, leaving the dialog without an image.
						try{
							String fileDir = "";
							if(itemData.get("item_kind").toString().equals("1")) {
								fileDir = "item/1/";
							} else if(itemData.get("item_kind").toString().equals("2") || itemData.get("item_kind").toString().equals("3")) {
								fileDir = "item/2/";
							} else if(itemData.get("item_kind").toString().equals("4")) {
								fileDir = "item/4/";
							} else if(itemData.get("item_kind").toString().equals("5")) {
								fileDir = "item/5/";
							}

							String fileName = itemData.get("item_image").toString();
							InputStream istream = (InputStream)getResources().getAssets().open(fileDir + fileName);
							Bitmap bitmap = BitmapFactory.decodeStream(istream) ;
							SoftReference<Bitmap> softBitmap = new SoftReference<Bitmap>(bitmap);
							ImageView imageView = (ImageView)resultDialog.findViewById(R.id.imageView);

							imageView.setImageBitmap(softBitmap.get());
							istream.close();
						} catch(Exception e){
						}

						View okButton = resultDialog.findViewById(R.id.okButton);
						okButton.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								resultDialog.dismiss();
							}
						});

						resultDialog.show();

						// Storing the level raises the bar in the condition above, so the same
						// level does not grant a second reward later.
						editor.putInt("satisfactionLevel", updateSatisfactionLevel);
						editor.commit();

						myojiBakumatsuUserData.insertVillageHistory("村人の満足度レベルが" + updateSatisfactionLevel + "に上がり、" + itemData.get("item_name") + "を手に入れました！", "20");
					} else {
						AlertDialog dialog = new AlertDialog.Builder(new ContextThemeWrapper(NoActivity.this, R.style.MyDialogTheme))
							.setTitle("満足度")
							.setMessage("村人の満足度レベルが" + updateSatisfactionLevel + "に上がりました！")
							.setNegativeButton("OK", null)
							.show();

						// Builder.show() returns the dialog already shown, so this takes effect at
						// once and touches outside no longer dismiss it.
						dialog.setCanceledOnTouchOutside(false);

						editor.putInt("satisfactionLevel", updateSatisfactionLevel);
						editor.commit();

						myojiBakumatsuUserData.insertVillageHistory("村人の満足度レベルが" + updateSatisfactionLevel + "に上がりました！", "20");
					}
				}
			} else {
				Intent intent = new Intent(NoActivity.this, VillageActivity.class);
				startActivity(intent);
				finish();
			}
			// Incremented after either branch, so after the first press scene is 2 and the next
			// press navigates away.
			scene++;
		}
	};

	OnClickListener tweetListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Builds the message with the village name stored under "myoji" (empty if unset). It
			// is UTF-8 URL-encoded as the text parameter of Twitter's web intent and handed to
			// whatever app handles that link. Any encoding or launch failure is printed and
			// ignored.
			try {
				StringBuilder contents = new StringBuilder();

				SharedPreferences pref = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);

				String myoji = pref.getString("myoji", "");

				contents.append("【幕末村を作ろう】");
				contents.append(myoji);
				contents.append("村で能会が開かれました");
				contents.append(" https://play.google.com/store/apps/details?id=net.obdefen.myojiBakumatsu");
				contents.append(" #幕末村");

				Intent intent = new Intent(Intent.ACTION_VIEW,
							Uri.parse("https://twitter.com/intent/tweet?text="
							+ URLEncoder.encode(contents.toString() ,"utf-8")));
				// NEW_TASK with MULTIPLE_TASK starts the handler in a separate task instead of on
				// top of this activity's stack.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
				startActivity(intent);
			} catch (Exception e){
				e.printStackTrace();
			}
		}
	};

	OnClickListener facebookListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				StringBuilder contents = new StringBuilder();

				SharedPreferences pref = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);

				String myoji = pref.getString("myoji", "");

				contents.append("【幕末村を作ろう】");
				contents.append(myoji);
				contents.append("村で能会が開かれました");
				contents.append(" https://play.google.com/store/apps/details?id=net.obdefen.myojiBakumatsu");
				contents.append(" ");
				
				// Only the description is encoded from the message; the link parameter is already
				// percent-encoded in the literal.
				Intent intent = new Intent(
						Intent.ACTION_VIEW,
						Uri.parse("https://www.facebook.com/dialog/feed?app_id=YOUR_FACEBOOK_APP_ID&display=popup&description=" +
									URLEncoder.encode(contents.toString(), "utf-8") +
									"&link=https%3A%2F%2Fplay.google.com%2Fstore%2Fapps%2Fdetails%3Fid%3Dnet.obdefen.myojiBakumatsu&" +
									"redirect_uri=http://village-app.example"));
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
				startActivity(intent);
			} catch (Exception e){
				e.printStackTrace();
			}
		}
	};

	OnClickListener lineListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				PackageManager pm = getPackageManager();

				// Looking up the package's info is the installation test; the message is built and
				// sent only if the lookup succeeds.
				try {
					// throws NameNotFoundException when LINE is not installed
					pm.getApplicationInfo("jp.naver.line.android", 0);

					StringBuilder contents = new StringBuilder();

					SharedPreferences pref = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);

					String myoji = pref.getString("myoji", "");

					contents.append("【幕末村を作ろう】");
					contents.append(myoji);
					contents.append("村で能会が開かれました");
					contents.append(" https://play.google.com/store/apps/details?id=net.obdefen.myojiBakumatsu");
					contents.append(" ");

					Uri uri = Uri.parse("line://msg/text/" + URLEncoder.encode(contents.toString(), "utf-8"));

					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
					startActivity(intent);
				} catch (PackageManager.NameNotFoundException e) {
					AlertDialog dialog =new AlertDialog.Builder(new ContextThemeWrapper(NoActivity.this, R.style.MyDialogTheme))
						.setTitle("")
						.setMessage("LINEがインストールされていません")
						.setPositiveButton("OK", null)
						.show();

					dialog.setCanceledOnTouchOutside(false);
				}
			} catch (Exception e){
				e.printStackTrace();
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.no);

		final Button nextButton = (Button) findViewById(R.id.nextButton);
		// Field initializers run before onCreate, so nextListener and the share listeners it wires
		// later are already non-null.
		nextButton.setOnClickListener(nextListener);

		// Restored when the activity is recreated, so the event is not applied a second time.
		scene = savedInstanceState == null ? 1 : savedInstanceState.getInt("scene", 1);

		// Both data classes come from getInstance with this activity and the asset manager, and
		// their readable databases are kept in fields.
		myojiBakumatsuData = MyojiBakumatsuData.getInstance(NoActivity.this, this.getResources().getAssets());

		myojiBakumatsuDataDb = myojiBakumatsuData.getReadableDatabase();

		myojiBakumatsuUserData = MyojiBakumatsuUserData.getInstance(NoActivity.this, this.getResources().getAssets());

		myojiBakumatsuUserDataDb = myojiBakumatsuUserData.getReadableDatabase();

		getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);

		TextView commentsTextView = (TextView) findViewById(R.id.commentsTextView);
		commentsTextView.setText("人間五十年、下天のうちをくらぶれば、夢幻の如くなり・・・\n一度生をうけ、滅せぬもののあるべきか・・・");

		// The baseline is taken before any button press. After recreation the saved value replaces
		// it, because a fresh sum could already reflect writes made since the baseline was taken.
		satisfaction = satisfaction + myojiBakumatsuUserData.getSatisfactionBuildings() + myojiBakumatsuUserData.getSatisfactionItem();
		if(savedInstanceState != null) {
			satisfaction = savedInstanceState.getInt("satisfaction", satisfaction);
		}

		// Adds the counts of two building ids; for example, counts of 2 and 1 give houseNum 3,
		// which means three used-item records for item 610.
		int houseNum = myojiBakumatsuUserData.getBuildingCount(535) + myojiBakumatsuUserData.getBuildingCount(385);
		// Skipped on recreation, so these items are recorded only once per visit to this screen.
		if(savedInstanceState == null) {
			for(int i = 0; i < houseNum; i++) {
				myojiBakumatsuUserData.insertUsedItem(myojiBakumatsuData.getItem(610));
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Saves the step and the baseline that onCreate reads back when the activity is recreated.
		super.onSaveInstanceState(outState);
		outState.putInt("scene", scene);
		outState.putInt("satisfaction", satisfaction);
	}

	@Override
    public void onStart() {
		super.onStart();
	}

	@Override
    public void onStop() {
		super.onStop();
	}
}
