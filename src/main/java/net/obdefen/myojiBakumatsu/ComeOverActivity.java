/*
 * Shows a one-off visiting event that is recorded as a used item, then explains the effect and
 * offers sharing. onCreate records item 43 as used only when there is no saved state and restores
 * the tap counter from it, and onSaveInstanceState stores that counter. On the first tap
 * nextListener swaps in the effect text, reveals the share table, wires its three buttons and
 * writes a history line; any later tap returns to VillageActivity. Each share listener builds a
 * message from the village name in preferences and opens a posting page or app through
 * ACTION_VIEW.
 */
package net.obdefen.myojiBakumatsu;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TextView;

import java.net.URLEncoder;
import java.util.Map;

public class ComeOverActivity extends TemplateGameMainActivity
{
	MyojiBakumatsuData 		myojiBakumatsuData;
	SQLiteDatabase			myojiBakumatsuDataDb;
	MyojiBakumatsuUserData			myojiBakumatsuUserData;
	SQLiteDatabase			myojiBakumatsuUserDataDb;

	String	myoji;
	int		rank;
	/**
	 * Tap counter for nextListener; 1 means the intro text is showing, and it survives recreation
	 * through the saved state.
	 */
	int			scene	=	1;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.come_over);

		myojiBakumatsuData	=	MyojiBakumatsuData.getInstance(this, getResources().getAssets());
		myojiBakumatsuDataDb	=	myojiBakumatsuData.getReadableDatabase();

		myojiBakumatsuUserData	=	MyojiBakumatsuUserData.getInstance(this, getResources().getAssets());
		myojiBakumatsuUserDataDb	=	myojiBakumatsuUserData.getReadableDatabase();

		SharedPreferences	shrdPrefs	=	getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);

		((TextView)findViewById(R.id.commentsTextView)).setText("ここが" + shrdPrefs.getString("myoji", "") + "村か。なかなか良いところだな。アメリカで手に入れた最先端の農業技術を村のものに教えよう。");

		Map<String, Object>	item = myojiBakumatsuData.getItem(43);

		// The item is recorded as used when the screen is first created, not on recreation or on
		// a button press.
		if(savedInstanceState == null)
		myojiBakumatsuUserData.insertUsedItem(item);

		Button	nextButton	=	(Button)findViewById(R.id.nextButton);
		nextButton.setOnClickListener(nextListener);

		// On recreation the saved counter is used, defaulting to 1 when the key is missing.
		scene	=	savedInstanceState == null ? 1 : savedInstanceState.getInt("scene", 1);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Saves the counter so a rotation after the first tap does not replay that step and write
		// the history line again.
		outState.putInt("scene", scene);
	}

	@Override
	public void onStart()
	{
		super.onStart();
	}

	@Override
	public void onStop()
	{
		super.onStop();
	}

	/*
	 * 次の場面へ進むリスナー
	 */
	View.OnClickListener nextListener	=	new View.OnClickListener()
	{
		public void onClick(View view)
		{
			Button	nextButton	=	(Button)findViewById(R.id.nextButton);
			// The share buttons get their listeners only here, when the table is made visible.
			if(scene == 1)
			{
				((TextView)findViewById(R.id.commentsTextView)).setText("ジョン万次郎の最先端技術により、1日間、稲の発生速度が倍になります");
				nextButton.setText("OK");
				(((TableLayout)findViewById(R.id.tableLayout))).setVisibility(TableLayout.VISIBLE);

				Button	twitterButton	=	(Button)findViewById(R.id.twitterButton);
				twitterButton.setOnClickListener(tweetListener);

				Button	facebookButton	=	(Button)findViewById(R.id.facebookButton);
				facebookButton.setOnClickListener(facebookListener);

				Button	lineButton	=	(Button)findViewById(R.id.lineButton);
				lineButton.setOnClickListener(lineListener);

				// The history line is written once, on the first tap.
				myojiBakumatsuUserData.insertVillageHistory("ジョン万次郎が村にやってきました", "14");
			}
			else
			{
				// Any tap after the first, counter 2 or higher, leaves for the village.
				Intent intent	=	new Intent(ComeOverActivity.this, VillageActivity.class);
				startActivity(intent);
				finish();
			}


			scene++;
		}
	};

/*
 * ツイートボタン
 */
	View.OnClickListener tweetListener	=	new View.OnClickListener()
	{
		public void onClick(View arg0)
		{
			// URLEncoder.encode with a charset name throws a checked exception, which this catch
			// handles along with a failed startActivity.
			try
			{
				SharedPreferences	shrdPrefs	=	getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);

				// The village name comes from preferences and is empty if none is stored.
				String	shareText1	=	"【幕末村を作ろう】"
										+ shrdPrefs.getString("myoji", "")
										+ "村にジョン万次郎がやってきました https://play.google.com/store/apps/details?id=net.obdefen.myojiBakumatsu #幕末村";

				// ACTION_VIEW で、投稿画面を開く
				Intent i	=	new Intent(
									Intent.ACTION_VIEW,
									Uri.parse(
										"https://twitter.com/intent/tweet?text=" + URLEncoder.encode(shareText1, "utf-8")
									)
								);
				// The posting page opens in a new task, apart from this activity's back stack.
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

				startActivity(i);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	};

	/**
	 * Facebookボタン
	 */
	View.OnClickListener facebookListener	=	new View.OnClickListener()
	{
		public void onClick(View arg0)
		{
			try
			{
				SharedPreferences	shrdPrefs	=	getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);

				// The same text as the tweet but without the hashtag; it is URL-encoded into the
				// description parameter.
				String	shareText1	=	"【幕末村を作ろう】"
										+ shrdPrefs.getString("myoji", "")
										+ "村にジョン万次郎がやってきました https://play.google.com/store/apps/details?id=net.obdefen.myojiBakumatsu ";

				// ACTION_VIEW で、投稿画面を開く
				Intent i	=	new Intent(
									Intent.ACTION_VIEW,
									Uri.parse(
										"https://www.facebook.com/dialog/feed?"
										+ "app_id=YOUR_FACEBOOK_APP_ID"	//アプリID
										+ "&display=popup"
										+ "&description=" + URLEncoder.encode(shareText1, "utf-8")
										+ "&link=https%3A%2F%2Fplay.google.com%2Fstore%2Fapps%2Fdetails%3Fid%3Dnet.obdefen.myojiBakumatsu"
										+ "&redirect_uri=http://village-game.example"
									)
								);
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

				startActivity(i);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	};

	/*
	 * LINEボタン
	 */
	View.OnClickListener lineListener	=	new View.OnClickListener()
	{
		public void onClick(View arg0)
		{
			// The outer catch takes the encoding exception and a failed startActivity; the inner
			// one only handles an absent LINE package.
			try
			{
				//	LINEが存在しているか確認する
				PackageManager	pm	=	getPackageManager();
				try
				{
					// Throws NameNotFoundException when LINE is not installed, which leads to the
					// dialog below.
					pm.getApplicationInfo("jp.naver.line.android", 0);

					SharedPreferences	shrdPrefs	=	getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);

					//	「LINEで送る」ボタンからのリクエスト
					String	shareText1	=	"【幕末村を作ろう】"
											+ shrdPrefs.getString("myoji", "")
											+ "村にジョン万次郎がやってきました https://play.google.com/store/apps/details?id=net.obdefen.myojiBakumatsu ";

					// ACTION_VIEW で、投稿画面を開く
					Intent i	=	new Intent(
										Intent.ACTION_VIEW,
										Uri.parse(
											"line://msg/text/" + URLEncoder.encode(shareText1, "utf-8")
										)
									);
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
					startActivity(i);
				}
				catch(PackageManager.NameNotFoundException e)
				{
					// This dialog can still be closed with Back, but not by a touch outside it.
					new AlertDialog.Builder(new ContextThemeWrapper(ComeOverActivity.this, R.style.MyDialogTheme))
					.setTitle("")
					.setMessage("LINEがインストールされていません")
					.setPositiveButton("OK", null)
					.show().setCanceledOnTouchOutside(false);
				}

			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	};
}
