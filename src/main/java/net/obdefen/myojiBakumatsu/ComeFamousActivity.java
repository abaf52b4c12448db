/*
 * Shows the arrival of a visiting figure, whose family and given name and record id come from the
 * launching intent, and lets the player take that family in as a village resident. onCreate reads
 * the intent extras, opens both databases and draws the visitor's picture from assets, and
 * nextListener does the work on the first tap only. It checks housing capacity: with room it
 * stores the resident, the id and a history line; without room it offers giving up, charging, or
 * building a house for 2000 rice. Each ending path returns to VillageActivity and finishes this
 * screen.
 */
package net.obdefen.myojiBakumatsu;

import android.app.AlertDialog;
import android.content.DialogInterface;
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
import android.widget.TextView;

import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Map;

import net.obdefen.util.string.IneCrypt;

public class ComeFamousActivity extends TemplateGameMainActivity
{
	MyojiBakumatsuData 		myojiBakumatsuData;
	SQLiteDatabase			myojiBakumatsuDataDb;
	MyojiBakumatsuUserData			myojiBakumatsuUserData;
	SQLiteDatabase			myojiBakumatsuUserDataDb;

	/**
	 * Family and given name of the visitor; myoji is also the name stored for the new resident and
	 * the one searched in the companion app.
	 */
	String	myoji;
	String	namae;

	/**
	 * Tap counter for nextListener: only the value 1 does any work, and every tap increments it,
	 * so later taps do nothing.
	 */
	int	scene		=	1;
	/**
	 * Record id of the visitor, used to look up its picture and passed on to preferences or to
	 * VillageActivity.
	 */
	int	comeFamousId;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.come_famous);

		Button	nextButton	=	(Button)findViewById(R.id.nextButton);
		nextButton.setOnClickListener(nextListener);

		Button	myojiYuraiButton	=	(Button)findViewById(R.id.myojiYuraiButton);
		myojiYuraiButton.setOnClickListener(myojiYuraiListener);

		scene	=	1;

		// Extras are read on every creation, including recreation with a saved state, since the
		// launching intent is kept by the system.
		if(getIntent().getExtras() != null)
		{
			// If any of the three extras is absent, the screen goes back to the village and
			// returns before the databases or views are set up.
			if(getIntent().getExtras().get("myoji") == null || getIntent().getExtras().get("namae") == null || getIntent().getExtras().get("comeFamousId") == null)
			{
				startActivity(new Intent(this, VillageActivity.class));
				finish();
				return;
			}

			myoji	=	getIntent().getExtras().getString("myoji");
			namae	=	getIntent().getExtras().getString("namae");
			comeFamousId	=	getIntent().getExtras().getInt("comeFamousId");
		}

		// Both stores come from getInstance; only the helper objects are used below, not the
		// SQLiteDatabase handles.
		myojiBakumatsuData	=	MyojiBakumatsuData.getInstance(this, getResources().getAssets());
		myojiBakumatsuDataDb	=	myojiBakumatsuData.getReadableDatabase();

		myojiBakumatsuUserData	=	MyojiBakumatsuUserData.getInstance(this, getResources().getAssets());
		myojiBakumatsuUserDataDb	=	myojiBakumatsuUserData.getReadableDatabase();

		SharedPreferences	shrdPrefs	=	getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);

		((TextView)findViewById(R.id.titleTextView)).setText("村に" + myoji + namae + "がやってきました");
		((TextView)findViewById(R.id.commentsTextView)).setText("そなたが" + shrdPrefs.getString("myoji", "") + "村の長なのだな。良い村だ。気に入った！\nこの村に住まわせてくれないか？");

		((Button)findViewById(R.id.myojiYuraiButton)).setText(myoji + "家 名字・家紋情報");

		// The returned map must hold an "image" entry naming a file under the comeFamous asset
		// folder.
		Map<String,Object>	comeFamous	=	myojiBakumatsuData.getComeFamous(comeFamousId);

		//	ImageViewにAssetsにある画像を設定する
		ImageView imageView	=	(ImageView)findViewById( R.id.imageView );
		// Any failure here, including a record with no "image" entry, is caught and only printed,
		// and the image view keeps its layout content.
		try
		{
			//	Assets配下にある画像を読み込む
			InputStream is	=	getResources().getAssets().open("comeFamous/"+ comeFamous.get("image").toString());

			//	読み込んだ画像をBitmapに設定する
			Bitmap bmp	=	BitmapFactory.decodeStream(is);

			//	インスタンスを取得する
			SoftReference<Bitmap> imageBitmap	=	new SoftReference<Bitmap>( bmp );

			// The bitmap is handed to the view at once, while bmp still holds it strongly, so
			// get() returns it here.
			imageView.setImageBitmap( imageBitmap.get() );

			is.close();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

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
	 * 村人として迎え入れるリスナー
	 */
	View.OnClickListener nextListener	=	new View.OnClickListener()
	{
		public void onClick(View view)
		{
			Button	nextButton	=	(Button)findViewById(R.id.nextButton);
			if(scene == 1)
			{
				//	空き家チェック
				SharedPreferences	shrdPrefs	=	getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);

				// Capacity test: with a population of 9 and a maximum of 10, 9 + 1 <= 10 admits
				// the visitor; with 10 of 10, 11 > 10 leads to the house-building dialog.
				int		pop2get		=	myojiBakumatsuUserData.getMaxPopulation();
				int		curRes		=	myojiBakumatsuUserData.getPopulation();

				//	住居に空きがあるとき
				if(curRes + 1 <= pop2get)
				{
					// The resident row is written before any dialog appears, so it is stored even
					// if the user never taps OK.
					myojiBakumatsuUserData.insertResident(
							myoji,
							1,
							"4",
							"1",
							"0");

					//	来訪した有名人のIDを保存
					SharedPreferences.Editor	prefEditor	=	shrdPrefs.edit();
					// commit() writes the id to preferences synchronously before the dialog is
					// built.
					prefEditor.putInt("comeFamousId", comeFamousId);
					prefEditor.commit();

					// The dialog cannot be cancelled, so OK, which opens the village and finishes,
					// is the only way on.
					new AlertDialog.Builder(new ContextThemeWrapper(ComeFamousActivity.this, R.style.MyDialogTheme))
					.setCancelable(false)
					.setTitle("")
					.setMessage(myoji + "家が村に加わりました!")
					.setNegativeButton("OK", new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent intent	=	new Intent(ComeFamousActivity.this, VillageActivity.class);
							startActivity(intent);
							finish();
						}
					})
					.show();

					String	history	=	myoji + namae + "が村に加わりました!";
					// show() does not block, so this history line is stored as soon as the dialog
					// opens, not after OK.
					myojiBakumatsuUserData.insertVillageHistory(history, "18");
				}
				else
				{
					// Kept as a final builder so the not-enough-rice dialog can show this same
					// choice again.
					final AlertDialog.Builder	alertView	=	new AlertDialog.Builder(new ContextThemeWrapper(ComeFamousActivity.this, R.style.MyDialogTheme))
					.setCancelable(false)
					.setTitle("")
					.setMessage("住居が足りないため、村人にできません。商人が来ていますが、住居を建てますか？");
					alertView.setNegativeButton("諦める", new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int which){
							new AlertDialog.Builder(new ContextThemeWrapper(ComeFamousActivity.this, R.style.MyDialogTheme))
							.setCancelable(false)
							.setTitle("")
							.setMessage(myoji + namae + "は残念そうに帰っていきました")
							.setNegativeButton("OK", new DialogInterface.OnClickListener(){
								@Override
								public void onClick(DialogInterface dialog, int which) {
									Intent intent	=	new Intent(ComeFamousActivity.this, VillageActivity.class);
									startActivity(intent);
									finish();
								}
							})
							.show().setCanceledOnTouchOutside(false);
						}
					})
					.setNeutralButton("次回のために稲チャージ", new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int which) {
							//	課金ページへ
							Intent intent	=	new Intent(ComeFamousActivity.this, ChargeActivity.class);
							startActivity(intent);
							finish();
						}
					})
					.setPositiveButton("家を建てる(2000稲)", new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int which){
							// Only the balance is checked here; the 2000 is not deducted in this
							// class.
							if(IneCrypt.getInePoints(ComeFamousActivity.this) < 2000)
							{
								new AlertDialog.Builder(new ContextThemeWrapper(ComeFamousActivity.this, R.style.MyDialogTheme))
								.setCancelable(false)
								.setTitle("")
								.setMessage("稲が足りません")
								.setNegativeButton("OK", new DialogInterface.OnClickListener(){
									@Override
									public void onClick(DialogInterface dialog, int which){
										// Builder.show() makes a fresh dialog, so the choice
										// reappears after the warning.
										alertView.show().setCanceledOnTouchOutside(false);;
									}
								})
								.show();
							}
							else
							{
								// Item 300 is looked up as the building to buy.
								Map<String, Object>	useItem	=	myojiBakumatsuData.getItem(300);

								//	家を建てて、家を建てるを使用しました
								Map<String, Object>	map	=	new HashMap<String, Object>(useItem);

								Intent intent	=	new Intent(ComeFamousActivity.this, VillageActivity.class);
								// The item map is copied into a HashMap so it can be put in the
								// intent as a Serializable extra; VillageActivity gets the
								// building and the resident to add.
								intent.putExtra("purchaseBuilding", (HashMap<String, Object>)map);
								intent.putExtra("insertResidentMyoji", myoji);
								intent.putExtra("insertResidentNum", 1);
								intent.putExtra("insertResidentKind", "1");
								intent.putExtra("comeFamousId", comeFamousId);



								startActivity(intent);
								finish();
							}
						}
					})
					.show().setCanceledOnTouchOutside(false);
				}
			}

			// Runs after either branch, so a second tap cannot add the same family again.
			scene++;
		}
	};

	/**
	 *	名字由来アプリで名字の情報を表示するリスナー
	 */
	View.OnClickListener myojiYuraiListener	=	new View.OnClickListener()
	{
		public void onClick(View view)
		{
			SharedPreferences	shrdPrefs	=	getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);

			//	MyojiAndroidモジュールが存在しているか確認する
			PackageManager	pm	=	getPackageManager();
			try
			{
				// Throws NameNotFoundException when the package is absent, which leads to the
				// store prompt instead.
				pm.getApplicationInfo("net.obdefen.myojiAndroid", 0);

				// インテント生成
				Intent i	=	new Intent();

				i.setFlags((Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK));

				// With no family name, the package's own launch intent replaces i, so the flags
				// set above only apply to the search-result intent.
				if(	myoji == null || myoji.length() == 0)
				{
					//	MyojiAndroidを起動するインテントを生成
					i	=	pm.getLaunchIntentForPackage("net.obdefen.myojiAndroid");
				}
				else
				{
					i.setClassName("net.obdefen.myojiAndroid", "net.obdefen.myojiAndroid.SearchResultActivity");
					i.putExtra("myojiKanji", myoji);
					i.putExtra("eval", false);
				}

				// startActivityしてみる。呼び出し失敗ならActivityNotFoundExceptionが発生。
				startActivity(i);
			}
			catch(PackageManager.NameNotFoundException e)
			{
				// 呼び出し失敗の場合、マーケットの「myoji_yurai名字由来」へ
				confirmMarketMyojiAndroid();

			}
		}
	};

	/*
	 * MyojiAndroidインストール確認ダイアログ、
	 * ここからマーケットへ移動
	 */
	private	void confirmMarketMyojiAndroid()
	{
		// Offers the store page for the companion package when it is not installed.
		AlertDialog.Builder	alertDialog	=	new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.MyDialogTheme));
		alertDialog.setTitle(R.string.myoji_android_not_installed);
		alertDialog.setMessage(R.string.myoji_android_confirm_goto_market);
		alertDialog.setPositiveButton(R.string.yes,
			new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					Uri	uri	=	Uri.parse("market://details?id=net.obdefen.myojiAndroid");
					Intent i	=	new Intent(Intent.ACTION_VIEW, uri);

					startActivity(i);
				}
			}
		);

		// A null listener means No just closes the dialog.
		alertDialog.setNegativeButton(R.string.no, null);

		// AlertDialogを作成して表示
		alertDialog.create().show();
	}
}
