/*
 * Runs a two-step reward screen. The first tap on the next button draws a random item and stores
 * it in the user data. It then shows the item in a dialog with its image, reveals the sharing
 * buttons and writes a village history entry. The second tap returns to the village screen. The
 * scene counter decides which step a tap takes and survives recreation through the saved instance
 * state. The drawn item map is set by the first step and read by each share listener to build its
 * message, which is opened through a view intent for Twitter, Facebook or LINE.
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
import android.media.AudioManager;
import android.media.MediaPlayer;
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

public class HistoricalActivity extends TemplateGameMainActivity
{
	MyojiBakumatsuData	myojiBakumatsuData;
	MyojiBakumatsuUserData	myojiBakumatsuUserData;

	SQLiteDatabase		myojiBakumatsuDataDb;
	SQLiteDatabase		myojiBakumatsuUserDataDb;

	/**
	 * Row of the drawn item, read by the keys item_name, item_kind and item_image. It is null
	 * until the first tap, and the share buttons only get listeners in that same step, so they
	 * always see it set.
	 */
	Map treasureMap;

	String myoji;
	int			rank;

	/**
	 * Step counter for the next button: 1 shows the reward, any later value leaves; onCreate sets
	 * it to 1, or restores it when the activity is recreated.
	 */
	int			scene = 1;

	/**
	 * Sound for the reward. MediaPlayer.create returns null when it cannot prepare the resource,
	 * which is why each use checks for null.
	 */
	MediaPlayer shortSound2;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.historical);

		Button nextButton = (Button)findViewById(R.id.nextButton);

		nextButton.setOnClickListener(nextListener);

		// A fresh start waits for the reward tap. A recreated activity resumes the saved step, so
		// a user who already got an item is sent straight to the village on the next tap instead
		// of drawing again.
		scene = savedInstanceState == null ? 1 : savedInstanceState.getInt("scene", 1);

		myojiBakumatsuData = MyojiBakumatsuData.getInstance(HistoricalActivity.this, getResources().getAssets());
		myojiBakumatsuDataDb = myojiBakumatsuData.getReadableDatabase();

		myojiBakumatsuUserData = MyojiBakumatsuUserData.getInstance(HistoricalActivity.this, getResources().getAssets());
		myojiBakumatsuUserDataDb = myojiBakumatsuUserData.getReadableDatabase();

		shortSound2 = MediaPlayer.create(this, R.raw.jump09);

		SharedPreferences pre = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);

		TextView commentsTextView = (TextView)findViewById(R.id.commentsTextView);
		commentsTextView.setText("村で昔の書物が見つかりました。宝物のありかが書かれているようです。");
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putInt("scene", scene);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		// Releasing frees the player's native resources, and clearing the field keeps any later
		// tap from starting a released player.
		if(shortSound2!=null)
		{
			shortSound2.release();
			shortSound2 = null;
		}
		super.onDestroy();
	}

	View.OnClickListener nextListener = new View.OnClickListener()
	{
		public void onClick(View arg0)
		{
			Button nextButton = (Button)findViewById(R.id.nextButton);
			// Scene 1 draws the reward; the scene++ at the end sends every later tap to the else
			// branch.
			if(scene == 1)
			{
				// one of the 14 items starting at item id 546
				int index = (int)(Math.random()*14);

				// Math.random()*14 truncates to 0..13, so the item id lies in 546..559; for
				// example, 0.5 gives index 7 and id 553.
				treasureMap = myojiBakumatsuData.getItem(index+546);

				myojiBakumatsuUserData.insertItem(treasureMap);

				TextView commentsTextView = (TextView)findViewById(R.id.commentsTextView);
				commentsTextView.setText("古文書が見つかり、" + treasureMap.get("item_name") + "を手に入れました！");

				nextButton.setText("OK");

				TableLayout tableLayout = (TableLayout)findViewById(R.id.tableLayout);
				tableLayout.setVisibility(View.VISIBLE);

				Button twitterButton = (Button)findViewById(R.id.twitterButton);
				Button facebookButton = (Button)findViewById(R.id.facebookButton);
				Button lineButton = (Button)findViewById(R.id.lineButton);

				twitterButton.setOnClickListener(tweetListener);
				facebookButton.setOnClickListener(facebookListener);
				lineButton.setOnClickListener(lineListener);

				final Dialog dialog = new Dialog(new ContextThemeWrapper(HistoricalActivity.this, R.style.MyDialogTheme));

				dialog.setContentView(R.layout.result_dialog);
				dialog.setTitle(null);

				((TextView)dialog.findViewById(R.id.titleTextView)).setText("");
				((TextView)dialog.findViewById(R.id.messageTextView)).setText("古文書が見つかり、" + treasureMap.get("item_name") + "を手に入れました！");

				try
				{
					String uri = "";

					// Picks the image folder by kind: 1 maps to item/1/, 2 and 3 share item/2/,
					// and 4 and 5 each get their own folder. Any other kind leaves the prefix
					// empty, so the name is looked up at the assets root.
					if(treasureMap.get("item_kind").toString().equals("1"))
					{
						uri = "item/1/";
					}
					else if(treasureMap.get("item_kind").toString().equals("2") || treasureMap.get("item_kind").toString().equals("3"))
					{
						uri = "item/2/";
					}
					else if(treasureMap.get("item_kind").toString().equals("4"))
					{
						uri = "item/4/";
					}
					else if(treasureMap.get("item_kind").toString().equals("5"))
					{
						uri = "item/5/";
					}
					// A missing asset or a failed decode lands in the empty catch, so the dialog
					// still shows, just without an image.
					InputStream is = getResources().getAssets().open(uri + treasureMap.get("item_image").toString());
					Bitmap bmp = BitmapFactory.decodeStream(is);
					SoftReference<Bitmap> softBmp = new SoftReference<Bitmap>(bmp);
					ImageView itemImageView = (ImageView)dialog.findViewById(R.id.imageView);

					itemImageView.setImageBitmap(softBmp.get());
					is.close();
				}
				catch (Exception ex)
				{
				}
				dialog.findViewById(R.id.okButton).setOnClickListener(
						new View.OnClickListener()
						{
							@Override
							public void onClick(View v)
							{
								dialog.dismiss();
							}
						});
				dialog.show();

				SharedPreferences pre = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);

				AudioManager am = (AudioManager)getSystemService(AUDIO_SERVICE);
				int ringerMode = am.getRingerMode();
				// The sound plays only when the music preference is "1", which is also the default
				// when the key was never written.
				if(shortSound2!=null && pre.getString("music", "1").equals("1"))
				{
					shortSound2.start();
					shortSound2.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
					{
						public void onCompletion(MediaPlayer mp)
						{
						}
						});
				}
				// The history entry is written after the dialog is shown and regardless of whether
				// the image loaded.
				myojiBakumatsuUserData.insertVillageHistory("古文書が見つかり、" + treasureMap.get("item_name") + "を手に入れました！", "32");

			}
			else
			{
				Intent intent = new Intent(HistoricalActivity.this, VillageActivity.class);

				startActivity(intent);

				// Finishing removes this screen from the back stack, so Back from the village does
				// not return to a reward already claimed.
				HistoricalActivity.this.finish();
			}
			scene++;
		}
	};

	View.OnClickListener tweetListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			try
			{
				SharedPreferences pre = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);

				// The message is URL-encoded as UTF-8 so the Japanese text and the hashtag survive
				// as a query parameter. An encoding or launch failure is caught and only printed.
				String tweet = "【幕末村を作ろう】古文書が見つかり、" + treasureMap.get("item_name") + "を手に入れました！ "
						+ "https://play.google.com/store/apps/details?id=net.obdefen.myojiBakumatsu"
						+ " #幕末村";

				Intent intent = new Intent(Intent.ACTION_VIEW,
						Uri.parse("https://twitter.com/intent/tweet?text=" + URLEncoder.encode(tweet, "utf-8")));

				// NEW_TASK with MULTIPLE_TASK opens the target in its own task rather than on top
				// of this activity.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

				startActivity(intent);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	};

	View.OnClickListener facebookListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			try
			{
				SharedPreferences pre = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);

				String tweet = "【幕末村を作ろう】古文書が見つかり、" + treasureMap.get("item_name") + "を手に入れました！ "
						+ "https://play.google.com/store/apps/details?id=net.obdefen.myojiBakumatsu" + " ";

				// The description carries the encoded message, while the link parameter is already
				// percent-encoded in the literal.
				Intent intent = new Intent(Intent.ACTION_VIEW,
						Uri.parse("https://www.facebook.com/dialog/feed?app_id="
								+ "YOUR_FACEBOOK_APP_ID"
								+ "&display=popup&description="
								+ URLEncoder.encode(tweet, "utf-8")
								+ "&link=https%3A%2F%2Fplay.google.com%2Fstore%2Fapps%2Fdetails%3Fid%3Dnet.obdefen.myojiBakumatsu"
								+ "&redirect_uri=http://game-site.example"));

				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

				startActivity(intent);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	};

	View.OnClickListener lineListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			try
			{
				PackageManager pm = getPackageManager();
				try
				{
					// throws NameNotFoundException when LINE is not installed
					pm.getApplicationInfo("jp.naver.line.android", 0);

					SharedPreferences pre = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);

					Uri uri = Uri.parse("line://msg/text/" + URLEncoder.encode(
							"【幕末村を作ろう】古文書が見つかり、" + treasureMap.get("item_name") + "を手に入れました！ "
								+ "https://play.google.com/store/apps/details?id=net.obdefen.myojiBakumatsu"
								+ " ", "utf-8"));
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);

					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

					startActivity(intent);
				}
				catch(PackageManager.NameNotFoundException e)
				{
					// Touching outside does not dismiss the notice; only OK closes it.
					new AlertDialog.Builder(new ContextThemeWrapper(HistoricalActivity.this, R.style.MyDialogTheme))
						.setTitle("")
						.setMessage("LINEがインストールされていません")
						.setPositiveButton("OK", null)
						.show().setCanceledOnTouchOutside(false);
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	};

}
