/*
 * Plays the festival event in two taps. On creation the current satisfaction is read and item 614
 * is recorded as used once. The first tap records the event and recomputes satisfaction; if the
 * level (one per 100 points) changed, it shows either a plain level dialog or a bonus item dialog.
 * The second tap returns to the village. scene and the starting satisfaction are saved across
 * recreation, so the item is not used again and the comparison keeps its base.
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
import java.net.URLEncoder;
import java.util.Map;

/**
 * 「ええじゃないか」：祭と同じく品物614を1回使用済みにして満足度を上げ、最初の次へで結果を出し、
 * 次の次へで村に戻る。
 */
public class MovementActivity extends TemplateGameMainActivity {
	MyojiBakumatsuData myojiBakumatsuData;
	SQLiteDatabase myojiBakumatsuDataDb;
	MyojiBakumatsuUserData myojiBakumatsuUserData;
	SQLiteDatabase myojiBakumatsuUserDataDb;

	/**
	 * 1 shows the result; any later value returns to the village.
	 */
	int scene = 1;
	/**
	 * Satisfaction before item 614 was used; the first tap compares the recomputed value against
	 * it.
	 */
	int satisfaction = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.movement);

		// 次へボタン設定
		((Button)findViewById(R.id.nextButton)).setOnClickListener(nextListener);

		// Restored after recreation so a rotated screen continues at the same step.
		scene = savedInstanceState == null ? 1 : savedInstanceState.getInt("scene", 1);
		myojiBakumatsuData = MyojiBakumatsuData.getInstance(MovementActivity.this, getResources().getAssets());
		myojiBakumatsuDataDb = myojiBakumatsuData.getReadableDatabase();
		myojiBakumatsuUserData = MyojiBakumatsuUserData.getInstance(MovementActivity.this, getResources().getAssets());
		myojiBakumatsuUserDataDb = myojiBakumatsuUserData.getReadableDatabase();

		// These prefs supply the family name for the opening comment.
		SharedPreferences preferences = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);

		//コメント表示
		((TextView)findViewById(R.id.commentsTextView)).setText(preferences.getString("myoji", "") + "さま、村人たちが「ええじゃないか」と踊り歩いております。皆楽しそうで何より。");

		//満足度を取得してから、アイテムを使用済みにする
		satisfaction += myojiBakumatsuUserData.getSatisfactionBuildings();
		satisfaction += myojiBakumatsuUserData.getSatisfactionItem();
		if(savedInstanceState != null) {
			// On recreation the saved value replaces the sum just computed, so the comparison
			// keeps the pre-event base rather than a sum that may already include the used item.
			satisfaction = savedInstanceState.getInt("satisfaction", satisfaction);
		}

		// Skipped on recreation so one event records item 614 only once.
		if(savedInstanceState == null)
		myojiBakumatsuUserData.insertUsedItem(myojiBakumatsuData.getItem(614));
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("scene", scene);
		outState.putInt("satisfaction", satisfaction);
	}

	View.OnClickListener nextListener = new View.OnClickListener() {
		public void onClick(final View v) {
			if (scene == 1) {
				((TextView)findViewById(R.id.commentsTextView)).setText("「ええじゃないか」により、村人の満足度が上がりました");
				((Button)findViewById(R.id.nextButton)).setText("OK");
				((TableLayout)findViewById(R.id.tableLayout)).setVisibility(View.VISIBLE);
				((Button)findViewById(R.id.twitterButton)).setOnClickListener(tweetListener);
				((Button)findViewById(R.id.facebookButton)).setOnClickListener(facebookListener);
				((Button)findViewById(R.id.lineButton)).setOnClickListener(lineListener);

				//村の履歴登録
				myojiBakumatsuUserData.insertVillageHistory("村で「ええじゃないか」が起きました", "15");

				// The editor is only committed inside a level-change branch.
				SharedPreferences preferences = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
				SharedPreferences.Editor editor = preferences.edit();

				//村人の満足度を算出
				int newSatisfaction = myojiBakumatsuUserData.getSatisfactionBuildings() + myojiBakumatsuUserData.getSatisfactionItem();

				// Levels are whole hundreds: e.g. 280 before and 310 after gives 2 and 3, so a
				// change is detected; 310 to 390 stays at 3 and shows nothing.
				int oldLevel = satisfaction / 100;
				int newLevel = newSatisfaction / 100;
				// Any change of level, up or down, enters here.
				if (oldLevel != newLevel) {
					//３の倍数で、保存済みのレベルより大きい場合はアイテムをゲット
					if (newLevel % 3 != 0 || newLevel <= preferences.getInt("satisfactionLevel", 0)) {
						// Reached when the new level is not a multiple of 3 or does not exceed the
						// highest level saved; e.g. saved 2 and new 3 goes to the item branch,
						// while saved 3 and new 3 again lands here.
						new AlertDialog.Builder(new ContextThemeWrapper(MovementActivity.this, R.style.MyDialogTheme))
						.setTitle("満足度")
						.setMessage("村人の満足度レベルが" + newLevel + "に上がりました！")
						.setNegativeButton("OK", null)
						.show().setCanceledOnTouchOutside(false);

						// Stored whichever branch runs, so the next comparison uses this level.
						editor.putInt("satisfactionLevel", newLevel);
						editor.commit();
						myojiBakumatsuUserData.insertVillageHistory("村人の満足度レベルが" + newLevel + "に上がりました！", "20");
					}
					else {
						// Math.random() * 35 truncates to 0..34, so the bonus is one of items 569
						// to 603.
						Map item = myojiBakumatsuData.getItem(569 + (int)(Math.random() * 35));
						myojiBakumatsuUserData.insertItem(item);

						// Built by hand from result_dialog so it can show the granted item's
						// image.
						final Dialog resultDialog = new Dialog(new ContextThemeWrapper(MovementActivity.this, R.style.MyDialogTheme));
						resultDialog.setContentView(R.layout.result_dialog);
						resultDialog.setTitle("満足度");
						((TextView) resultDialog.findViewById(R.id.titleTextView)).setText("");
						((TextView) resultDialog.findViewById(R.id.messageTextView)).setText("村人の満足度レベルが" + newLevel + "に上がり、" + item.get("item_name") + "を手に入れました！");

						try {
							String folder = "";
							// item_kind 1, 4 and 5 have their own folders, 2 and 3 share item/2/,
							// and any other kind leaves the prefix empty.
							if (item.get("item_kind").toString().equals("1")) {
								folder = "item/1/";
							} else if (item.get("item_kind").toString().equals("2") || item.get("item_kind").toString().equals("3")) {
								folder = "item/2/";
							} else if (item.get("item_kind").toString().equals("4")) {
								folder = "item/4/";
							} else if (item.get("item_kind").toString().equals("5")) {
								folder = "item/5/";
							}
							// An image that fails to open or decode leaves the dialog without a
							// picture; the item is already granted.
							InputStream in = getResources().getAssets().open(folder + item.get("item_image").toString());
							Bitmap bitmap = BitmapFactory.decodeStream(in);
							((ImageView) resultDialog.findViewById(R.id.imageView)).setImageBitmap(bitmap);
							in.close();
						}
						catch (Exception ex) {
						}

						resultDialog.findViewById(R.id.okButton).setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								resultDialog.dismiss();
							}
						});
						resultDialog.show();

						editor.putInt("satisfactionLevel", newLevel);
						editor.commit();
						myojiBakumatsuUserData.insertVillageHistory("村人の満足度レベルが" + newLevel + "に上がり、" + item.get("item_name") + "を手に入れました！", "20");
					}
				}
			}
			else {
				Intent intent = new Intent(MovementActivity.this, VillageActivity.class);
				startActivity(intent);
				finish();
			}
			// Moves 1 to 2 after the result, so the next tap takes the village branch.
			scene++;
		}
	};

	View.OnClickListener tweetListener = new View.OnClickListener() {
		public void onClick(View v) {
			try {
				SharedPreferences preferences = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
				// The shared text uses the saved family name and is URL-encoded as UTF-8.
				String tweet = "【幕末村を作ろう】" + preferences.getString("myoji", "") + "村で「ええじゃないか」が起きました https://play.google.com/store/apps/details?id=net.obdefen.myojiBakumatsu #幕末村";
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/intent/tweet?text=" + URLEncoder.encode(tweet, "utf-8")));
				// Opens the target in a separate task so the game screen stays as it is.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
				startActivity(intent);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	View.OnClickListener facebookListener = new View.OnClickListener() {
		public void onClick(View v) {
			try {
				SharedPreferences preferences = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
				// Same message as the tweet without the hashtag, passed as the feed dialog's
				// description.
				String message = "【幕末村を作ろう】" + preferences.getString("myoji", "") + "村で「ええじゃないか」が起きました https://play.google.com/store/apps/details?id=net.obdefen.myojiBakumatsu ";
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/dialog/feed?"
						+ "app_id=YOUR_FACEBOOK_APP_ID&"
						+ "display=popup&"
						+ "description=" + URLEncoder.encode(message, "utf-8") + "&"
						+ "link=https%3A%2F%2Fplay.google.com%2Fstore%2Fapps%2Fdetails%3Fid%3Dnet.obdefen.myojiBakumatsu&"
						+ "redirect_uri=http://game-site.example"));
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
				startActivity(intent);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	View.OnClickListener lineListener = new View.OnClickListener() {
		public void onClick(final View v) {
			try {
				try {
					// LINEがインストールされているか確認
					getPackageManager().getApplicationInfo("jp.naver.line.android", 0);

					// Reached only when the package lookup above succeeds; otherwise
					// NameNotFoundException shows the not-installed notice.
					SharedPreferences preferences = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
					String message = "【幕末村を作ろう】" + preferences.getString("myoji", "") + "村で「ええじゃないか」が起きました https://play.google.com/store/apps/details?id=net.obdefen.myojiBakumatsu ";
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("line://msg/text/" + URLEncoder.encode(message, "utf-8")));
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
					startActivity(intent);
				} catch (PackageManager.NameNotFoundException e) {
					new AlertDialog.Builder(new ContextThemeWrapper(MovementActivity.this, R.style.MyDialogTheme))
					.setTitle("").setMessage("LINEがインストールされていません").setPositiveButton("OK", null)
					.show().setCanceledOnTouchOutside(false);
				}
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	};
}
