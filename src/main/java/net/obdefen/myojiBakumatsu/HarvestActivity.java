/*
 * Runs the main rice-harvest screen. Thirty rice slots are drawn as hidden image views on one
 * frame layout; a 100 ms timer raises rice into those slots, and a touch handler collects them
 * into points. Each slot is a map in the ine list holding its face, status, planted flag, slot
 * coordinates, rise time and view. update(), the touch listener and the animation callbacks all
 * read and rewrite those maps on the main thread, and a slot cycles through waiting, moving,
 * appear and damaging before returning to waiting. Points are stored through IneCrypt. Slot flags,
 * the spawn clock and the face string go to preferences on pause and on a three-minute autosave.
 */
package net.obdefen.myojiBakumatsu;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import net.obdefen.util.string.IneCrypt;
import net.obdefen.util.widget.FontFitTextView;

/**
 * settings, editor, isEvent, pointRecordsInsert and the menu listeners are not declared in this
 * class, so they come from TemplateGameMainActivity; the editor receives puts from several places
 * here and is committed only in onPause and the autosave task.
 */
public class HarvestActivity extends TemplateGameMainActivity
{

	/** データクラスオブジェクト */
	MyojiBakumatsuData myojiBakumatsuData;												//DB
	MyojiBakumatsuUserData myojiBakumatsuUserData;										//DB
	SQLiteDatabase myojiBakumatsuDataDb;												//DB
	SQLiteDatabase myojiBakumatsuUserDataDb;											//DB

	/** タイマー */
	MyTimerTask timerTask = null;														//定期処理
	/**
	 * Drives update() every 100 ms. The item and seller menus cancel it before leaving the screen,
	 * and onDestroy cancels it again and sets it to null.
	 */
	Timer mTimer = null;																//定期処理
	/**
	 * Created together with the activity on the main thread, so runnables posted from both timer
	 * threads run on the UI thread, where touching views and the ine maps is allowed.
	 */
	Handler mHandler = new Handler();													//定期処理

	/**
	 * Three-minute timer that reloads item effects, refreshes the item icon and commits the
	 * preference editor.
	 */
	Timer timerAutoSave = null;															//定期処理

	
	/**
	 * Slot count. The layout rows built in onCreate hold 8, 7, 8 and 7 slots, which add up to 30,
	 * and a saved ineFace string must have exactly this many characters or it is reset.
	 */
	int NUMBER_OF_INE = 30;																//イネの数
	/**
	 * Local copy of the harvest points. Both harvest animations add to it; the second-field
	 * purchase overwrites it from IneCrypt.getInePoints.
	 */
	int inePoints = 0;																	//稲ポイント
	/**
	 * Storage cap read from the user data. When it is below 1000, harvests stop adding points once
	 * inePoints has reached 1000.
	 */
	int maxIne;																			//保管可能稲ポイント（米蔵を建てている）
	/**
	 * One map per slot, with the keys face, status, ine (planted flag), x, y, commingUpTime and
	 * ineImageView. The list index equals the slot number, and the slot's view id is 1000 plus
	 * that index.
	 */
	List<Map> ine;																		//イネ
	/**
	 * Codes are written by position, one character per slot. Any face the encoder does not
	 * recognise is written as 0.
	 */
	String ineFace = "";																//SharedPreferenceに保存するための稲の状態（0,1,2,4:実りの状態,d:ダメージ（害虫が来た時））
	/**
	 * Millisecond time of the last spawn or harvest. update() compares it with the scaled ineSpeed
	 * to decide when a new rice may rise.
	 */
	long lastCommingUpTime = 0;															//イネを出すタイミング
	/**
	 * Base spawn interval in ms, shortened by itemEffect. For example, 4000 * 100 / (100 + 50)
	 * gives 2666 ms when the effects sum to 50.
	 */
	long ineSpeed = 4000;																//イネの出るタイミング（項目影響前）
	/**
	 * Set when an active item has effect code 1. While it is set, update() skips the six-hour pest
	 * damage.
	 */
	boolean hasManure;																	//肥料
	/**
	 * Sum of item_effect_percent over effect code 30. A larger value lowers the thresholds for the
	 * plain faces, which raises the odds of better ones.
	 */
	double premiumEffect;																//プレミアム特典

	
	
	//アイテムの影響（増収系）
	List increaseItems;																	//アイテムリスト（肥料を持ってるかどうかの判断のため）
	/**
	 * Sum of item_effect_percent over effect code 2. It shortens the spawn interval and the
	 * rise-time offsets in update().
	 */
	double itemEffect;																	//アイテム効果（実り時間アップ）


	/**
	 * Played when a rice is collected, and only when the music preference is "1".
	 */
	MediaPlayer shortSound;																//効果音(稲収穫)
	MediaPlayer shortSound2;															//効果音(購入)
	
	//画像
	Bitmap ine0Bitmap;																	//イネイメージ（実りが悪い(Bad)）
	Bitmap ine1Bitmap;																	//イネイメージ（1ぶ（Normal））
	Bitmap ine2Bitmap;																	//イネイメージ（2ぶ（Good））
	/**
	 * Shown for damaged rice, both when a slot saved as 'd' is restored and when the six-hour pest
	 * damage applies.
	 */
	Bitmap ine3Bitmap;																	//イネイメージ（3ぶ（害虫））
	Bitmap ine4Bitmap;																	//イネイメージ（実りがいい(Great)）

	
	//村へ行くボタンのリスナー
	View.OnClickListener villageListener = new View.OnClickListener()
	{
		
		
		// Finishing the activity triggers onPause, which saves the slot state, and onDestroy,
		// which stops both timers and releases the sounds.
		public void onClick(View v)
		{
			Intent intent = new Intent(HarvestActivity.this, VillageActivity.class);
			startActivity(intent);
			finish();
	    }
	  
	};

	//収穫2へ行くボタンのリスナー
	View.OnClickListener harvestListener = new View.OnClickListener()
	{
		
		
		// Opens the second-field screen when the user data returns any second-harvest entry.
		// Otherwise it offers to buy the field for 5,000 rice or to go to the charge screen.
		public void onClick(View v)
		{
			List secondHarvest;
			secondHarvest = myojiBakumatsuUserData.getSecondHarvest();
			if(secondHarvest != null && secondHarvest.size() > 0)
			{
				Intent intent = new Intent(HarvestActivity.this, Harvest2Activity.class);
				startActivity(intent);
				finish();
			}
			else
			{
				// Kept final so that the shortage dialog below can show the purchase offer again
				// after its OK is pressed.
				final AlertDialog.Builder alertView = new AlertDialog.Builder(new ContextThemeWrapper(HarvestActivity.this, R.style.MyDialogTheme)).setTitle("水田2").setMessage("水田2を手に入れると、行くことができるようになります。今すぐ入手しますか?(5,000稲)").setNegativeButton("また今度", null);
				alertView.setPositiveButton("今すぐ入手", new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int whichButton)
					{
						// Re-reads the balance through IneCrypt.getInePoints when the purchase is
						// made, instead of relying on the field, and compares it with 5000.
						inePoints = (int)(IneCrypt.getInePoints(HarvestActivity.this));
						if(inePoints < 5000)
						{
							new AlertDialog.Builder(new ContextThemeWrapper(HarvestActivity.this, R.style.MyDialogTheme)).setCancelable(false).setTitle("").setMessage("稲が足りません").setNegativeButton("OK", new DialogInterface.OnClickListener()
							{
								
								public void onClick(DialogInterface result_dialog, int whichButton)
								{
									// Re-opens the same purchase dialog, so the user returns to
									// the offer instead of losing it.
									alertView.show();
								}
							}).show().setCanceledOnTouchOutside(false);
						}
						else
						{
							// Item 41 is the item bought here. It is recorded as used, its stored
							// item_price is subtracted, and the new balance is saved and shown.
							Map item = myojiBakumatsuData.getItem(41);
							myojiBakumatsuUserData.insertUsedItem(item);
							inePoints = inePoints - Integer.parseInt(item.get("item_price").toString());
							IneCrypt.setInePoints(HarvestActivity.this, inePoints);
							TextView ineTextView = ((TextView) findViewById(R.id.ineTextView));
							ineTextView.setText(inePoints + "\n稲");
							// The spend is logged twice with a negative amount: once as a point
							// record with code 02 and the item id, and once in the rice-use
							// history with the item's name, kind and image.
							pointRecordsInsert(inePoints, -Integer.parseInt(item.get("item_price").toString()), "02", Integer.parseInt(item.get("item_id").toString()));
							myojiBakumatsuUserData.insertIneUseHistory("1", item.get("item_name").toString(), item.get("item_kind").toString(), item.get("item_image").toString(), -Integer.parseInt(item.get("item_price").toString()), inePoints);
							new AlertDialog.Builder(new ContextThemeWrapper(HarvestActivity.this, R.style.MyDialogTheme)).setTitle("水田2").setMessage("水田2を手に入れました!").setNegativeButton("OK", null).show().setCanceledOnTouchOutside(false);

							// MediaPlayer.create can return null, so playback is guarded and then
							// gated on the music preference.
							if (shortSound2 != null)
							{
								if(settings.getString("music", "1").equals("1"))
								{
									try
									{
										shortSound2.start();
												
										shortSound2.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
										{
											public void onCompletion(MediaPlayer mp)
											{
											
											}
										});
									}
									catch(Exception e)
									{
										e.printStackTrace();
									}
								}
							}
						}
					}
				}).setNeutralButton("次回のために稲チャージ", new DialogInterface.OnClickListener()
				{
					
					public void onClick(DialogInterface dialog, int which)
					{
						// Leaves for the charge screen so the user can buy rice; this activity
						// finishes, which saves its state in onPause.
						Intent intent = new Intent(HarvestActivity.this, ChargeActivity.class);
						startActivity(intent);
						finish();
						isEvent = false;
					}
				}).show().setCanceledOnTouchOutside(false);

			}
	    }
		
	};


	//周辺国へボタンのリスナー
	View.OnClickListener countryListener = new View.OnClickListener()
	{
		
		
		// Picks the starting area for the around-countries screen from office rank, the controlled
		// plus allied count of each region, and three owned items. The rules are tried from area 9
		// down, and the first one that matches wins.
		public void onClick(View v)
		{
			isEvent = true;

			//プリファレンスインスタンス
			SharedPreferences settings = HarvestActivity.this.getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);


			// officeRank defaults to 0, which leaves sin below every rank threshold, so only areas
			// 8 and 9 (which ignore rank) or area 1 are then possible.
			int sin = 0;
			
			if(settings.getInt("officeRank", 0) != 0)
			{
				sin = settings.getInt("officeRank", 0);
			}
			
			boolean hasCelestialGlube;
			
			// All three of items 531, 532 and 533 must be owned; only the area 9 rule uses this
			// flag.
			if(myojiBakumatsuUserData.isOwnedItem(531) && myojiBakumatsuUserData.isOwnedItem(532) && myojiBakumatsuUserData.isOwnedItem(533))
			{
				//天体儀持ってる
				hasCelestialGlube = true;
			}
			else
			{
				//天体儀持ってない
				hasCelestialGlube = false;
			}
			
			
			// Each region id from 1 to 8 contributes one controlled count and one allied count;
			// the two are always compared as a sum.
			int underControllEasternUS = myojiBakumatsuUserData.getUnderControllCountry(8);
			int alianceUKEasternUS = myojiBakumatsuUserData.getAllianceCountry(8);
			int underControllUS = myojiBakumatsuUserData.getUnderControllCountry(7);
			int alianceUKUS = myojiBakumatsuUserData.getAllianceCountry(7);
			int underControllEuro = myojiBakumatsuUserData.getUnderControllCountry(6);
			int alianceUKEuro = myojiBakumatsuUserData.getAllianceCountry(6);
			int underControllSEA = myojiBakumatsuUserData.getUnderControllCountry(5);
			int alianceUKSEA = myojiBakumatsuUserData.getAllianceCountry(5);
			int underControllMiddleEas = myojiBakumatsuUserData.getUnderControllCountry(4);
			int alianceUKMiddleEas = myojiBakumatsuUserData.getAllianceCountry(4);
			int underControllAfrica = myojiBakumatsuUserData.getUnderControllCountry(3);
			int alianceUKAfrica = myojiBakumatsuUserData.getAllianceCountry(3);
			int underControllEasternEuro = myojiBakumatsuUserData.getUnderControllCountry(2);
			int alianceUKEasternEuro = myojiBakumatsuUserData.getAllianceCountry(2);
			int underControllAmerica = myojiBakumatsuUserData.getUnderControllCountry(1);
			int alianceUKAmerica = myojiBakumatsuUserData.getAllianceCountry(1);


			Intent intent = new Intent(HarvestActivity.this, AroundActivity.class);
			
			
			// Example: with rank 100, region 2 at 5 controlled plus 3 allied (8), and no higher
			// rule met, area 3 is chosen, because area 4 needs rank 157.
			if(underControllEasternUS + alianceUKEasternUS >= 9 && hasCelestialGlube)
			{
				intent.putExtra("area", 9);
			}
			else if(underControllUS + alianceUKUS >= 8)
			{
				intent.putExtra("area", 8);
			}
			else if(sin >= 294 && underControllEuro + alianceUKEuro >= 9)
			{
				intent.putExtra("area", 7);
			}
			else if(sin >= 286 && underControllSEA + alianceUKSEA >= 10)
			{
				intent.putExtra("area", 6);
			}
			else if(sin >= 260 && underControllMiddleEas + alianceUKMiddleEas >= 6)
			{
				intent.putExtra("area", 5);
			}
			else if(sin >= 157 && underControllAfrica + alianceUKAfrica >= 1)
			{
				intent.putExtra("area", 4);
			}
			else if(sin >= 67 && underControllEasternEuro + alianceUKEasternEuro >= 8)
			{
				intent.putExtra("area", 3);
			}
			else if(sin >= 5 && underControllAmerica + alianceUKAmerica >= 10)
			{
				intent.putExtra("area", 2);
			}
			else
			{
				// Area 1 is the fallback when no rule matches.
				intent.putExtra("area", 1);
			}
			
			startActivity(intent);
	        finish();
		}
		
	};


	//商人ボタンのリスナー
	View.OnClickListener sellerListener = new View.OnClickListener()
	{
		
		
		public void onClick(View v)
		{
			// Index 0 and index 1 map to ItemHarvestActivity and SpecialSellerActivity in the
			// click handler below.
			final CharSequence[] items = {"普通の商人から購入", "岩崎弥太郎から購入"};

			AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(HarvestActivity.this, R.style.MyDialogTheme));
			builder.setTitle("商人").setItems(items, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					// Stops the harvest ticks before leaving, so update() is no longer posted
					// while the next screen starts.
					if(mTimer != null)
					{
						mTimer.cancel();
					}

					if(which == 0)
					{
						Intent intent = new Intent(HarvestActivity.this, ItemHarvestActivity.class);
						startActivity(intent);
						finish();
					
					}
					else if(which == 1)
					{
						Intent intent = new Intent(HarvestActivity.this, SpecialSellerActivity.class);
						startActivity(intent);
						finish();
					}
				}
			}).setCancelable(true);
			AlertDialog alert = builder.create();
			alert.show();
		}
		
	};
	
	

	//満足度ボタンのリスナー
		View.OnClickListener satisfactionListener = new View.OnClickListener()
		{
		
		
		public void onClick(View v)
		{
			// Builds a custom dialog that shows one figure per full 100 satisfaction and a gauge
			// for the remainder.
			ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(HarvestActivity.this, R.style.MyDialogTheme);
			final Dialog dialog = new Dialog(contextThemeWrapper);
			dialog.setContentView(R.layout.satisfaction_dialog);
			dialog.setTitle("村人の満足度");
		
			// Satisfaction is the sum of the building value and the item value.
			int satisfaction = myojiBakumatsuUserData.getSatisfactionBuildings() + 0 + myojiBakumatsuUserData.getSatisfactionItem();
			if(satisfaction >= 100)
			{
				// A stored sex of "0" selects the woman image, as on the main screen.
				if(getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE).getString("sex", "0").equals("0"))
				{
					((ImageView) dialog.findViewById(R.id.satisfactionImageView)).setImageResource(R.drawable.woman50);
				}
				else
				{
					((ImageView) dialog.findViewById(R.id.satisfactionImageView)).setImageResource(R.drawable.man50);
				}
				((TextView) dialog.findViewById(R.id.countTextView)).setText("x" + (satisfaction / 100));
			}
			else
			{
				((LinearLayout) dialog.findViewById(R.id.linearLayout)).setVisibility(View.INVISIBLE);
			}
			// The gauge is (satisfaction % 100) * 2 dp wide and 20 dp tall. For example, at 250
			// the dialog shows x2 and a 100 dp bar; below 100, the figure row is hidden and only
			// the bar remains.
			float scaledDensity = getResources().getDisplayMetrics().density;
			(dialog.findViewById(R.id.gaugeView)).setLayoutParams(new LinearLayout.LayoutParams((int) ((satisfaction % 100) * 2 * scaledDensity), (int) (20 * scaledDensity)));
			
			(dialog.findViewById(R.id.okButton)).setOnClickListener(new View.OnClickListener()
			{
				
				
				public void onClick(View v)
				{
					dialog.dismiss();
				}
				
			});
			dialog.show();


			// At zero, a hint dialog opens on top of the gauge dialog.
			if(satisfaction == 0)
			{
				final ContextThemeWrapper contextThemeWrapper2 = new ContextThemeWrapper(HarvestActivity.this, R.style.MyDialogTheme);
				final AlertDialog.Builder builder = new AlertDialog.Builder(contextThemeWrapper2).setTitle("満足度").setMessage("まだ満足度が0％です。伴侶にプレゼントをあげてみましょう").setNegativeButton("OK", null);
				final AlertDialog alert = builder.show();
				alert.setCanceledOnTouchOutside(false);
			}
	    }
		
	};

	
	//メインメニューボタンのリスナー
	View.OnClickListener menuMainListener = new View.OnClickListener()
	{
		
		public void onClick(View v)
		{
			// Index 0 to 4 open ItemOwnActivity, ItemHarvestActivity, SpecialSellerActivity,
			// ItemChangeActivity and IneHistoryActivity, in this order. The first and fourth are
			// given goTo=harvest.
			final CharSequence[] items = {"所有アイテム", "商人から購入", "岩崎弥太郎から購入", "交換", "村の財政記録"};

			AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(HarvestActivity.this, R.style.MyDialogTheme));
			builder.setTitle("アイテム").setItems(items, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					if(mTimer != null)
					{
						mTimer.cancel();
					}
					
					if(which == 0)
					{
						Intent intent = new Intent(HarvestActivity.this, ItemOwnActivity.class);
						intent.putExtra("goTo", "harvest");
						startActivity(intent);
						finish();
					}
					else if(which == 1)
					{
						Intent intent = new Intent(HarvestActivity.this, ItemHarvestActivity.class);
						startActivity(intent);
						finish();
					}
					else if(which == 2)
					{
						Intent intent = new Intent(HarvestActivity.this, SpecialSellerActivity.class);
						startActivity(intent);
						finish();
					}
					else if(which == 3)
					{
						Intent intent = new Intent(HarvestActivity.this, ItemChangeActivity.class);
						intent.putExtra("goTo", "harvest");
						startActivity(intent);
						finish();
					}
					else if(which == 4)
					{
						Intent intent = new Intent(HarvestActivity.this, IneHistoryActivity.class);
						startActivity(intent);
						finish();
					}


				}
			}).setCancelable(true);
			AlertDialog alert = builder.create();
			alert.show();
		}
		
	};

	//アイテムリスナー
	View.OnClickListener itemListener = new View.OnClickListener()
	{
		
		
		public void onClick(View v)
		{
			// isEvent stays true while the dialog is open; the OK button clears it.
			isEvent = true;

			// Rows come from getIncreaseItemsForDialog, while the count label and icon elsewhere
			// use getIncreaseItems.
			final List list = myojiBakumatsuUserData.getIncreaseItemsForDialog();

			// One formatter serves both the header's current time and every row's expiry date.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm");
			
			//ダイアログ
			final Dialog dialog = new Dialog(new ContextThemeWrapper(HarvestActivity.this, R.style.MyDialogTheme));
			dialog.setContentView(R.layout.harvest_item_dialog);
			dialog.setTitle("使用中アイテム");

			((TextView) dialog.findViewById(R.id.timeTextView)).setText("(" + sdf.format(new Date()) + "現在)");
			
			final ListView listView = (ListView) dialog.findViewById(R.id.listView);
			final LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			listView.setAdapter(new BaseAdapter()
			{
				public View getView(int position, View convertView, ViewGroup parent)
				{
					// A new row is inflated on every call; convertView is not reused.
					View view = layoutInflater.inflate(R.layout.harvest_item_list, null);
					ImageView imageView = (ImageView) view.findViewById(R.id.imageView);
					FontFitTextView nameTextView = (FontFitTextView) view.findViewById(R.id.nameTextView);
					FontFitTextView descriptionTextView = (FontFitTextView) view.findViewById(R.id.descriptionTextView);

					Map map = (Map) list.get(position);
					
					try
					{
						// The asset folder depends on item_kind: kind 1 uses item/1/, kinds 2 and
						// 3 share item/2/, and kinds 4 and 5 use their own folders. Any other kind
						// leaves the path at the assets root.
						String dirName = "";
						if(map.get("item_kind").toString().equals("1"))
						{
							dirName = "item/1/";
						}
						else if(map.get("item_kind").toString().equals("2") || map.get("item_kind").toString().equals("3"))
						{
							dirName = "item/2/";
						}
						else if(map.get("item_kind").toString().equals("4"))
						{
							dirName = "item/4/";
						}
						else if(map.get("item_kind").toString().equals("5"))
						{
							dirName = "item/5/";
						}
						// Any failure while loading the image is swallowed, so the row still gets
						// its name and description.
						InputStream is = getResources().getAssets().open(dirName + map.get("item_image").toString());
						Bitmap bmp = BitmapFactory.decodeStream(is);
						SoftReference sr = new SoftReference(bmp);
						bmp = null;
						bmp = (Bitmap)sr.get();
						imageView.setImageBitmap(bmp);
						is.close();
					}
					catch(Exception e){}
					// Expiry is item_from in ms plus item_effect_time in seconds. For example,
					// 1,000,000 plus 86400 s gives 87,400,000 ms, one day later. Parsing through
					// double accepts values that carry a decimal part.
					Date date = new Date((long) Double.parseDouble(map.get("item_from").toString()) + ((long) Double.parseDouble(map.get("item_effect_time").toString())) * 1000);
					nameTextView.setText(map.get("item_name").toString() + " (" + sdf.format(date) + "まで有効)");
						// An effect time of 9999999999 replaces the dated text with the no-expiry
						// label.
						if(Long.parseLong(map.get("item_effect_time").toString()) == Long.parseLong("9999999999"))
						{
							nameTextView.setText(map.get("item_name").toString() + "　(有効期限なし)");
						}

					//残り日数
					int termDay = (int) ((date.getTime() - new Date().getTime()) / 24 / 60 / 60 / 1000);

					// Item 41 turns red when fewer than 5 whole days remain, which also includes
					// expired entries.
					if(Integer.parseInt(map.get("item_id").toString()) == 41 && termDay < 5)
					{
						nameTextView.setTextColor(0xFFFF0000);
					}
					
					descriptionTextView.setText(map.get("item_text").toString());
					
					return view;
				}

				public Object getItem(int position)
				{
					return list.get(position);
				}

				public int getCount()
				{
					return list.size();
				}

				public long getItemId(int position)
				{
					return position;
				}
			});
			
			(dialog.findViewById(R.id.okButton)).setOnClickListener(new View.OnClickListener()
			{
				
				
				public void onClick(View v)
				{
					dialog.dismiss();
					isEvent = false;
				}
				
			});
			dialog.show();
	    }
		
	};

	
	//タイトル画面へ戻るリスナー
	View.OnClickListener backTitleListener = new View.OnClickListener()
	{
		
		
		public void onClick(View v)
		{
			// Confirmation before leaving for TopActivity; touching outside the dialog does not
			// dismiss it.
			final AlertDialog.Builder alertView = new AlertDialog.Builder(new ContextThemeWrapper(HarvestActivity.this, R.style.MyDialogTheme)).setTitle("タイトル画面").setMessage("タイトル画面に戻ります。よろしいですか？").setNegativeButton("キャンセル", null);
			alertView.setPositiveButton("OK", new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int whichButton)
				{
					Intent intent = new Intent(HarvestActivity.this, TopActivity.class);
					startActivity(intent);
					finish();
				}
			});
			AlertDialog alert = alertView.show();
			alert.setCanceledOnTouchOutside(false);
	    }
		
	};

	/** 画面生成、初期化 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// The slot list and its views are built before the harvest timer is scheduled, because
		// update() reads all thirty maps on its first tick.
		super.onCreate(savedInstanceState);

		//レイアウト
		setContentView(R.layout.harvest);

		//ゲームデータクラスインスタンス
		myojiBakumatsuData = MyojiBakumatsuData.getInstance(this, getResources().getAssets());
		//DBインスタンス
		myojiBakumatsuDataDb = myojiBakumatsuData.getReadableDatabase();
		//ユーザーデータクラスインスタンス
		myojiBakumatsuUserData = MyojiBakumatsuUserData.getInstance(this, getResources().getAssets());
		//DBインスタンス
		myojiBakumatsuUserDataDb = myojiBakumatsuUserData.getReadableDatabase();

		// MediaPlayer.create returns null on failure, which is why every playback and release path
		// checks for null.
		shortSound = MediaPlayer.create(this, R.raw.extracting_knife);          //効果音
		shortSound2 = MediaPlayer.create(this, R.raw.coins);          //効果音
	
		// Each face is decoded once and shared by every slot view. ine0's size also sets every
		// slot's layout size and touch box.
		ine0Bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ine0);
		ine1Bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ine1);
		ine2Bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ine2);
		ine3Bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ine3);
		ine4Bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ine4);
		ine = new ArrayList<Map>();

		// Initial item effects. The autosave task later recomputes them from zero every three
		// minutes.
		increaseItems = myojiBakumatsuUserData.getIncreaseItems();
		itemEffect = 0;

		// Read once here; a storage cap raised elsewhere takes effect only when this screen is
		// created again.
		maxIne = (int) myojiBakumatsuUserData.getMaxIne();
		
		((FontFitTextView) (findViewById(R.id.spouseNameTextView))).setText("伴侶 " + settings.getString("spouseName", ""));

		//画面の幅と密度を取得
		DisplayMetrics disp = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(disp);
		int widthPixels = disp.widthPixels;
		// Horizontal scale against a 320-pixel baseline; a 720-pixel-wide screen gives 2.25.
		float scale =  (disp.widthPixels / 320f) ;

		FrameLayout frameLayout = (FrameLayout) findViewById(R.id.harvestFrameLayout);
		// One listener covers the whole field; TouchListener hit-tests the touch against each
		// slot.
		frameLayout.setOnTouchListener(new TouchListener());

		//SharedPreferenceから稲の状態を取得
		if(settings.getString("ineFace", "").length() != NUMBER_OF_INE)
		{
			// A saved string of the wrong length, including a missing one, is replaced by thirty 0
			// characters. This keeps charAt in update() within range.
			for(int counter = 0; counter < NUMBER_OF_INE; counter++)
			{
				ineFace = ineFace + "0";
			}
		}
		else
		{
			ineFace = settings.getString("ineFace", "");
		}
		// Each slot starts hidden in the waiting state with face ine0, and its planted flag is
		// restored from the per-slot keys written in onPause.
		for(int counter = 0; counter < NUMBER_OF_INE; counter++)
		{
			Map ine30 = new HashMap();
			ine30.put("face", "ine0");
			ine30.put("status", "waiting");
			ine30.put("ine", settings.getBoolean("ine" + counter, false));

			//x座標、y座標設定
			if(counter < 8)
			{
				// Rows of 8, 7, 8 and 7 slots use alternating left insets of 13% and 18% of the
				// width, with a step of 25 * scale * 1.2. At 720 px wide the step is 67.5 px, so
				// slot 1 sits at 67.5 + 93.6, truncated to 161.
				ine30.put("x", (int) (float) (counter * 25.0 * scale * 1.2 + widthPixels * 0.13));
				// Row tops are 100, 135, 170 and 205 times scaledDensity; at a density of 2, row
				// one is at 200 px.
				ine30.put("y", (int) (disp.scaledDensity * 100.0));
			}
			else if(counter < 15)
			{
				ine30.put("x", (int) ((float) ((counter - 8) * 25.0 * scale) * 1.2 + widthPixels * 0.18));
				ine30.put("y", (int) (disp.scaledDensity * 135.0));
			}
			else if(counter < 23)
			{
				ine30.put("x", (int) ((float) ((counter - 15) * 25.0 * scale) * 1.2 + widthPixels * 0.13));
				ine30.put("y", (int) (disp.scaledDensity * 170.0));
			}
			else
			{
				ine30.put("x", (int) ((float) ((counter - 23) * 25.0 * scale) * 1.2 + widthPixels * 0.18));
				ine30.put("y", (int) (disp.scaledDensity * 205.0));
			}


			// The same value is read on every pass. A missing or zero saved time starts the spawn
			// clock now.
			if(settings.getLong("lastCommingUpTime", 0) != 0)
			{
				lastCommingUpTime = settings.getLong("lastCommingUpTime", 0);
			}
			else
			{
				lastCommingUpTime = System.currentTimeMillis();
			}

				// Zero marks a slot that has not risen on this screen; update() checks it to
				// choose between two rise-time formulas.
				ine30.put("commingUpTime", 0L);

				Bitmap bitmap;
				ImageView ineImageView = null;

				bitmap = ine0Bitmap;

				ineImageView = new ImageView(this);

				ineImageView.setImageBitmap(bitmap);

				//表示位置指定
				FrameLayout.LayoutParams ineParams = new FrameLayout.LayoutParams(bitmap.getWidth(), bitmap.getHeight());
				ineParams.gravity = Gravity.TOP | Gravity.LEFT;
				// Top-left margins place the view, so x and y are the resting top-left corner of
				// the slot. The rise animation later lifts the view by its own height.
				ineParams.setMargins(Integer.parseInt(ine30.get("x").toString()), Integer.parseInt(ine30.get("y").toString()), 0, 0);
				ineImageView.setLayoutParams(ineParams);

				//ID設定
				ineImageView.setId(1000 + counter);

				//非表示
				ineImageView.setVisibility(View.INVISIBLE);

				// The map holds the view so that animations and update() can reach it without
				// findViewById.
				ine30.put("ineImageView", ineImageView);

				//画像を加える
				frameLayout.addView(ineImageView);
				ineImageView.bringToFront();

			// List order matches counter, so ine.get(i) is always slot i.
			ine.add(ine30);
		}


		if(increaseItems != null)
		{
			for(int counter = 0; counter < increaseItems.size(); counter++)
			{
				// Effect code 2 adds to itemEffect, code 1 sets hasManure, and code 30 adds to
				// premiumEffect; other codes are ignored.
				Map increaseItem = (Map) increaseItems.get(counter);
				if(increaseItem.get("item_effect").toString().equals("2"))
				{
					itemEffect = itemEffect + Double.parseDouble(increaseItem.get("item_effect_percent").toString());
				}
				else if(increaseItem.get("item_effect").toString().equals("1"))
				{
					hasManure = true;
				}
				else if(increaseItem.get("item_effect").toString().equals("30"))
				{
					premiumEffect = premiumEffect + Double.parseDouble(increaseItem.get("item_effect_percent").toString());
				}
			}

			//使用中アイテムの1つ目の画像を表示（なければアイテム1の画像）
			float fontScaledDensity = disp.scaledDensity;
			// The icon shows the first active item, or item 1's image when none is active. Both
			// are read from item/1/, and any load failure is swallowed.
			try
			{
				if(increaseItems.size() != 0)
				{
					InputStream is = getResources().getAssets().open("item/1/" + ((Map) (Map) increaseItems.get(0)).get("item_image").toString());
			    	Bitmap bmp = BitmapFactory.decodeStream(is);
			    	SoftReference sr = new SoftReference(bmp);
			    	is.close();
			    	((ImageView) findViewById(R.id.itemImageView)).setImageBitmap((Bitmap) sr.get());
					((ImageView) findViewById(R.id.itemImageView)).setOnClickListener(itemListener);
				}
				else
				{
					InputStream is = getResources().getAssets().open("item/1/" + myojiBakumatsuData.getItem(1).get("item_image").toString());
			    	Bitmap bmp = BitmapFactory.decodeStream(is);
			    	SoftReference sr = new SoftReference(bmp);
			    	is.close();
			    	((ImageView) findViewById(R.id.itemImageView)).setImageBitmap((Bitmap) sr.get());
					((ImageView) findViewById(R.id.itemImageView)).setOnClickListener(itemListener);
				}

			}
			catch(Exception e)
			{
			}
			((TextView) findViewById(R.id.itemCountTextView)).setText(Integer.toString(increaseItems.size()));

		}

		// Harvest points are read through IneCrypt.getInePointsHarvest, and the collect callbacks
		// write them back with setInePointsHarvest.
		inePoints = (int) IneCrypt.getInePointsHarvest(this);                                                       //稲ポイント(int)
		((TextView) findViewById(R.id.ineTextView)).setText(inePoints + "\n稲");
		
		// Warns when points have already reached 1000 while storage is below 1000, which is the
		// same condition that stops harvest gains.
		if(maxIne < 1000 && inePoints >= 1000)
		{
			new AlertDialog.Builder(new ContextThemeWrapper(HarvestActivity.this, R.style.MyDialogTheme)).setTitle("米蔵がありません").setMessage("村に米蔵がないと、1000稲以上貯めておくことができません。まずは米蔵を建ててみましょう。").setPositiveButton("OK", null).show().setCanceledOnTouchOutside(false);
		}
		
		//伴侶のイメージを性別で変更
		if(settings.getString("sex", "0").equals("0"))
		{
			((ImageView) findViewById(R.id.spouseImageView)).setImageResource(R.drawable.woman50);
			((ImageButton) findViewById(R.id.satisfactionImageButton)).setImageResource(R.drawable.woman50);
		}
		else
		{
			((ImageView) findViewById(R.id.spouseImageView)).setImageResource(R.drawable.man50);
			((ImageButton) findViewById(R.id.satisfactionImageButton)).setImageResource(R.drawable.man50);
		}
		
		//伴侶からのコメント
		String message = settings.getString("nickname", "") + "さん\n";
		// (int)(random * 4) equals 0 a quarter of the time, and only then is the rare message
		// used.
		if(((int) (Math.random() * 4)) == 0)
		{
			message += myojiBakumatsuData.getMessageRare();
		}
		else
		{
			message += myojiBakumatsuData.getMessageNormal();
		}
		((TextView) findViewById(R.id.spouseMessageTextView)).setText(message);

		
		//商人ボタンが表示されるかのチェック
		if(settings.getBoolean("seller", false))
		{
			((ImageButton) findViewById(R.id.sellerImageButton)).setVisibility(View.VISIBLE);
		}


		((Button) findViewById(R.id.harvestButton)).setOnClickListener(harvestListener);

		// Population and office rank together decide whether the around-countries button is shown.
		int population = (int)myojiBakumatsuUserData.getPopulation();

		int sin = 0;
			
		if(settings.getInt("officeRank", 0) != 0)
		{
			sin = settings.getInt("officeRank", 0);
		}

		// The button is made visible and wired only with rank 3 or more and a population of at
		// least 500; otherwise it keeps its layout state and has no listener.
		if(sin >= 3 && population >= 500)
		{
			//役職ランク3以上かつ人口500人以上
			((Button) findViewById(R.id.aroundCountryButton)).setVisibility(View.VISIBLE);
			((Button) findViewById(R.id.aroundCountryButton)).setOnClickListener(countryListener);
		}
		
		//収穫タイマー（1秒後から0.1秒おき）
		timerTask = new MyTimerTask();
		// Daemon timer with the first tick after 1 s and then one every 100 ms; each tick posts
		// update() to the UI handler.
		mTimer = new Timer(true);
		mTimer.schedule(timerTask, 1000, 100);

		//アイテム効果の再取得とプリファレンスのオートセーブ(3分)
		timerAutoSave = new Timer();
		// This local TimerTask shadows the field of the same name. It stops through
		// timerAutoSave.cancel() in onDestroy, not through the field.
		TimerTask timerTask = new TimerTask()
		{
			@Override
			public void run()
			{
				// Posted to the main thread because it replaces views and the effect fields that
				// update() reads.
				mHandler.post(new Runnable()
				{
					public void run()
					{
				try
				{
					// Effects are rebuilt from zero, so expired items stop counting without
					// restarting the screen.
					increaseItems = myojiBakumatsuUserData.getIncreaseItems();
					itemEffect = 0;
					premiumEffect = 0;
					hasManure = false;
					if(increaseItems != null)
					{
						for(int counter = 0; counter < increaseItems.size(); counter++)
						{
							Map increaseItem = (Map) increaseItems.get(counter);
							if(increaseItem.get("item_effect").toString().equals("2") )
							{
								itemEffect = itemEffect + Double.parseDouble(increaseItem.get("item_effect_percent").toString());
							}
							else if(increaseItem.get("item_effect").toString().equals("1"))
							{
								hasManure = true;
							}
							else if(increaseItem.get("item_effect").toString().equals("30"))
							{
								premiumEffect = premiumEffect + Double.parseDouble(increaseItem.get("item_effect_percent").toString());
							}
						}

						//使用中アイテムの1つ目の画像を表示（なければアイテム1の画像）
						try
						{
							if(increaseItems.size() != 0)
							{
								InputStream is = getResources().getAssets().open("item/1/" + ((Map) (Map) increaseItems.get(0)).get("item_image").toString());
						    	Bitmap bmp = BitmapFactory.decodeStream(is);
						    	SoftReference sr = new SoftReference(bmp);
						    	is.close();
						    	((ImageView) findViewById(R.id.itemImageView)).setImageBitmap((Bitmap) sr.get());
						    	((ImageView) findViewById(R.id.itemImageView)).setOnClickListener(itemListener);

							}
							else
							{
								InputStream is = getResources().getAssets().open("item/1/" + myojiBakumatsuData.getItem(1).get("item_image").toString());
						    	Bitmap bmp = BitmapFactory.decodeStream(is);
						    	SoftReference sr = new SoftReference(bmp);
						    	is.close();
						    	((ImageView) findViewById(R.id.itemImageView)).setImageBitmap((Bitmap) sr.get());
							    ((ImageView) findViewById(R.id.itemImageView)).setOnClickListener(itemListener);

							}

						}
						catch(Exception e)
						{
						}

						((TextView) findViewById(R.id.itemCountTextView)).setText(Integer.toString(increaseItems.size()));
					}
					else
					{
						((TextView) findViewById(R.id.itemCountTextView)).setText("0");
					}

					// Commits whatever update() and the collect callbacks have put, such as
					// lastCommingUpTime and ineFace. Per-slot planted flags are written only in
					// onPause.
					editor.commit();
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
					}
				});
			}
		};

		// Runs first after 3 minutes and then every 3 minutes.
		timerAutoSave.schedule(timerTask, 180000, 180000);


		//各ボタンのリスナー設定
		((Button) findViewById(R.id.villageButton)).setOnClickListener(villageListener);
		((ImageButton) findViewById(R.id.sellerImageButton)).setOnClickListener(sellerListener);
		((ImageButton) findViewById(R.id.satisfactionImageButton)).setOnClickListener(satisfactionListener);
		((ImageButton) findViewById(R.id.menuMainImageButton)).setOnClickListener(menuMainListener);
		((ImageButton) findViewById(R.id.menuVillageImageButton)).setOnClickListener(menuVillageListener);
		((ImageButton) findViewById(R.id.menuRankingImageButton)).setOnClickListener(menuRankingListener);
		((ImageButton) findViewById(R.id.menuChargeImageButton)).setOnClickListener(menuChargeListener);
		((ImageButton) findViewById(R.id.menuHowToUseImageButton)).setOnClickListener(menuHowToUseListener);
		((ImageButton) findViewById(R.id.menuBbsImageButton)).setOnClickListener(menuBbsListener);
		((ImageView) findViewById(R.id.spouseImageView)).setOnClickListener(backTitleListener);

		//おすすめゲームボタン
		((Button) findViewById(R.id.otherButton)).setOnClickListener(new View.OnClickListener()
		{
			
			public void onClick(View v)
			{
				// isEvent is set while the dialog is open; only the close button clears it.
				isEvent = true;

				final Dialog dialog = new Dialog(new ContextThemeWrapper(HarvestActivity.this, R.style.MyDialogTheme));
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.setContentView(R.layout.other_app_dialog);
				dialog.setTitle("おすすめゲーム");

				//弥生
				(dialog.findViewById(R.id.yayoiButton)).setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View v)
					{
						// Logs a SELECT_CONTENT analytics event tagged with this button's item id
						// and the HarvestOtherApp category before launching.
						FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(HarvestActivity.this);
						Bundle bundle = new Bundle();
						bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "myojiYayoi");
						bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Tap");
						bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "HarvestOtherApp");
						mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

						// getApplicationInfo throws NameNotFoundException when the package is
						// absent, which sends the user to the listing page instead. When the
						// package is present, its launch intent is started in a new task.
						PackageManager pm = getPackageManager();
						try
						{
							pm.getApplicationInfo("net.myojiyurai.myojiYayoi", 0);
							Intent yayoiIntent = pm.getLaunchIntentForPackage("net.myojiyurai.myojiYayoi");
							yayoiIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
							startActivity(yayoiIntent);
						}
						catch(PackageManager.NameNotFoundException e)
						{
							Uri uri = Uri.parse("market://details?id=net.myojiyurai.myojiYayoi");
							Intent intent = new Intent(Intent.ACTION_VIEW, uri);
							startActivity(intent);
						}
					}
				});

				//戦国
				(dialog.findViewById(R.id.sengokuButton)).setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View v)
					{
						FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(HarvestActivity.this);
						Bundle bundle = new Bundle();
						bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "myojiSengoku");
						bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Tap");
						bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "HarvestOtherApp");
						mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

						PackageManager pm = getPackageManager();
						try
						{
							pm.getApplicationInfo("net.obdefen.myojiSengoku", 0);
							Intent sengokuIntent = pm.getLaunchIntentForPackage("net.obdefen.myojiSengoku");
							sengokuIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
							startActivity(sengokuIntent);
						}
						catch(PackageManager.NameNotFoundException e)
						{
							Uri uri = Uri.parse("https://www.game-studio.example/landingpage/Sengoku1/");
							Intent intent = new Intent(Intent.ACTION_VIEW, uri);
							startActivity(intent);
						}
					}
				});


				//ワールドアプリ
				(dialog.findViewById(R.id.worldButton)).setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View v)
					{
						FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(HarvestActivity.this);
						Bundle bundle = new Bundle();
						bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "myojiWorld");
						bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Tap");
						bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "HarvestOtherApp");
						mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

						PackageManager pm = getPackageManager();
						try
						{
							pm.getApplicationInfo("net.obdefen.myojiWorld", 0);
							Intent worldIntent = pm.getLaunchIntentForPackage("net.obdefen.myojiWorld");
							worldIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
							startActivity(worldIntent);
						}
						catch(PackageManager.NameNotFoundException e)
						{
							Uri uri = Uri.parse("market://details?id=net.obdefen.myojiWorld");
							Intent intent = new Intent(Intent.ACTION_VIEW, uri);
							startActivity(intent);
						}
					}
				});



				//サムライ診断
				(dialog.findViewById(R.id.samuraiDiagnosticButton)).setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View v)
					{
						FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(HarvestActivity.this);
						Bundle bundle = new Bundle();
						bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "myojiSamuraiDiagnostic");
						bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Tap");
						bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "HarvestOtherApp");
						mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

						PackageManager pm = getPackageManager();
						try
						{
							pm.getApplicationInfo("net.obdefen.myojiSamuraiDiagnostic", 0);
							Intent samuraiDiagnosticIntent = pm.getLaunchIntentForPackage("net.obdefen.myojiSamuraiDiagnostic");
							samuraiDiagnosticIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
							startActivity(samuraiDiagnosticIntent);
						}
						catch(PackageManager.NameNotFoundException e)
						{
							Uri uri = Uri.parse("market://details?id=net.obdefen.myojiSamuraiDiagnostic");
							Intent intent = new Intent(Intent.ACTION_VIEW, uri);
							startActivity(intent);
						}
					}
				});

				//化学
				(dialog.findViewById(R.id.chemistryButton)).setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View v)
					{
						// Follows the same installed-or-listing pattern as above, without an
						// analytics event.
						PackageManager pm = getPackageManager();
						try
						{
							pm.getApplicationInfo("net.obdefen.myojiChemistry", 0);
							Intent chemistryIntent = pm.getLaunchIntentForPackage("net.obdefen.myojiChemistry");
							chemistryIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
							startActivity(chemistryIntent);
						}
						catch(PackageManager.NameNotFoundException e)
						{
							Uri uri = Uri.parse("market://details?id=net.obdefen.myojiChemistry");
							Intent intent = new Intent(Intent.ACTION_VIEW, uri);
							startActivity(intent);
						}
					}
				});


				//戦国2
				(dialog.findViewById(R.id.sengoku2Button)).setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View v)
					{
						PackageManager pm = getPackageManager();
						try
						{
							pm.getApplicationInfo("net.obdefen.myojiSengoku2", 0);
							Intent sengokuIntent = pm.getLaunchIntentForPackage("net.obdefen.myojiSengoku2");
							sengokuIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
							startActivity(sengokuIntent);
						}
						catch(PackageManager.NameNotFoundException e)
						{
							Uri uri = Uri.parse("https://www.game-studio.example/landingpage/Sengoku2/");
							Intent intent = new Intent(Intent.ACTION_VIEW, uri);
							startActivity(intent);
						}
					}
				});

				(dialog.findViewById(R.id.closeButton)).setOnClickListener(new View.OnClickListener()
				{
					
					public void onClick(View v)
					{
						// Closing the dialog ends the event state started when it was opened.
						dialog.dismiss();
						isEvent = false;
					}
					
				});
				dialog.show();
			}
		});
	}

	@Override
	public void onDestroy()
	{
		// Stops the harvest ticks so that update() is no longer posted once the activity is gone.
		timerTask.cancel();
		mTimer.cancel();
		timerTask = null;
		mTimer = null;

		if(timerAutoSave != null)
		{
			// Stops the three-minute autosave, including its pending commit.
			timerAutoSave.cancel();
		}

		if(shortSound != null)
		{
			// Releases the players' native resources. Setting them to null makes the null checks
			// in the touch and purchase handlers skip playback.
			shortSound.release();
			shortSound = null;
		}
		if(shortSound2 != null)
		{
			shortSound2.release();
			shortSound2 = null;
		}

		super.onDestroy();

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

	@Override
	public void onPause()
	{

		// Writes each slot's planted flag, storing a missing value as false, so that onCreate can
		// raise the same rice when the screen returns.
		for(int counter = 0; counter < NUMBER_OF_INE; counter++)
		{
			if(ine.get(counter).get("ine") != null)
			{
				editor.putBoolean("ine" + counter, (Boolean) ine.get(counter).get("ine"));
			}
			else
			{
				editor.putBoolean("ine" + counter, false);
			}
		}


		// The spawn clock and face string are committed in one batch together with anything the
		// timers and callbacks put earlier.
		editor.putLong("lastCommingUpTime", lastCommingUpTime);
		editor.putString("ineFace", ineFace);

		editor.commit();

		super.onPause();

	}

	/**
	 * Handles down and move in the same way, so dragging a finger across the field collects every
	 * visible rice it passes. Returning true keeps the whole gesture coming to this listener.
	 */
	private class TouchListener implements View.OnTouchListener
	{
		public boolean onTouch(View view, MotionEvent event)
		{
			float scaledDensity = getResources().getDisplayMetrics().scaledDensity;
			switch (event.getAction())
			{
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_MOVE:
				{

					//座標をint型で取得
					int eventX = (int) event.getX();
					int eventY = (int) event.getY();


					//タッチ位置にある出ている稲を探す
					for(int counter = 0; counter < NUMBER_OF_INE; counter++)
					{
						Map ine30 = ine.get(counter);
						// Only slots in the appear state can be taken. Moving, damaging and
						// waiting slots are skipped, so a rice in flight cannot be collected
						// twice.
						if(ine30.get("status").toString().equals("appear"))
						{
							// The hit box spans from x to x + width and from y - height to y,
							// which is the area the image covers after being lifted by its own
							// height. Both bounds are exclusive, and ine0Bitmap's size is used for
							// every face.
							if(Integer.parseInt(ine30.get("x").toString()) < eventX && eventX < ((Integer.parseInt(ine30.get("x").toString())) + ine0Bitmap.getWidth())
								&& Integer.parseInt(ine30.get("y").toString()) > eventY && eventY > ((Integer.parseInt(ine30.get("y").toString())) - ine0Bitmap.getHeight()))
							{
								//俵の中心のx座標
								int tawaraImageViewLeft = findViewById(R.id.tawaraImageView).getLeft();
								// The horizontal target is the bag's centre, its left edge plus
								// half its width.
								tawaraImageViewLeft = tawaraImageViewLeft + (findViewById(R.id.tawaraImageView).getWidth()/2);


								try
								{
									AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
									int ringerMode = am.getRingerMode();
									if (shortSound != null)
									{
										if(settings.getString("music", "1").equals("1"))
										{
											// The music preference is checked on every collect, so
											// changing it takes effect at once.
											shortSound.start();

											shortSound.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
											{
												public void onCompletion(MediaPlayer mp)
												{

												}
											});
										}
									}
								}
								catch(Exception e)
								{
									e.printStackTrace();
								}

								// A harvest resets the spawn clock, so the next new rice waits a
								// full interval from this touch.
								lastCommingUpTime = System.currentTimeMillis();

								ImageView tawaraImageView = (ImageView) findViewById(R.id.tawaraImageView);


								int[] tawaraImageViewPosition = new int[2];
								// Gives the bag's position in screen coordinates; its y value is
								// the vertical target.
								tawaraImageView.getLocationOnScreen(tawaraImageViewPosition);

								//稲を俵へ移動
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1)
								{
									ImageView ineImageView = (ImageView) ine30.get("ineImageView");
										// Animator path: both translations move the view from its
										// slot toward the bag together over 500 ms.
										final ObjectAnimator tx = ObjectAnimator.ofFloat(ineImageView, "translationX", new float[]{tawaraImageViewLeft - ineImageView.getX()});
										final ObjectAnimator ty = ObjectAnimator.ofFloat(ineImageView, "translationY", new float[]{tawaraImageViewPosition[1] - Integer.parseInt(ine30.get("y").toString())});
										AnimatorSet as = new AnimatorSet();
										as.playTogether(tx, ty);
										as.setDuration(500);
										// Copied into a final variable so the callback refers to
										// this slot after the loop has moved on.
										final int index = counter;

										as.addListener(new AnimatorListenerAdapter()
										{
											public void onAnimationEnd(Animator a)
											{

												// The slot returns to waiting with commingUpTime set
												// to now, so a later spawn treats it as a slot that
												// has risen before.
												ine.get(index).put("status", "waiting");
												ine.get(index).put("commingUpTime", System.currentTimeMillis());



												ImageView ineImageView = (ImageView) ine.get(index).get("ineImageView");
												ineImageView.setVisibility(View.INVISIBLE);
												// Hidden and then moved back to its slot
												// coordinates, so that the next rise starts from the
												// resting spot.
												ineImageView.animate().x(Integer.parseInt(ine.get(index).get("x").toString())).y(Integer.parseInt(ine.get(index).get("y").toString()));

												// Points are added only while storage is at least
												// 1000 or the balance is under 1000. Scores: ine0 1,
												// ine1 10, ine2 20, ine4 100, damage 0. For example,
												// with a cap of 500 and 995 points, an ine4 gives
												// 1095, and later harvests add nothing.
												if((maxIne >= 1000) || (inePoints < 1000))
												{
													if(ine.get(index).get("face").toString().equals("ine1"))
													{
														inePoints = inePoints + 10;
													}
													else if(ine.get(index).get("face").toString().equals("ine2"))
													{
														inePoints = inePoints + 20;
													}
													else if(ine.get(index).get("face").toString().equals("ine4"))
													{
														inePoints = inePoints + 100;
													}
													else if(ine.get(index).get("face").toString().equals("ine0"))
													{
														inePoints = inePoints + 1;
													}
													// Each scored harvest is also logged with its face.
													myojiBakumatsuUserData.insertIneHistory(ine.get(index).get("face").toString());
												}

												// The face is reset after scoring, so the encoded
												// string shows the slot as plain.
												ine.get(index).put("face", "ine0");

												TextView ineTextView = ((TextView) findViewById(R.id.ineTextView));
												ineTextView.setText(inePoints + "\n稲");
												// The balance is saved on every harvest, unlike the
												// slot flags, which wait for onPause.
												IneCrypt.setInePointsHarvest(HarvestActivity.this, inePoints);


												//SharedPreferenceに保存するための稲の状態
												String tempIneFace = "";

												// Rebuilds the per-slot code string for the editor;
												// onPause or the autosave commits it later.
												for(int counter_2 = 0; counter_2 < NUMBER_OF_INE; counter_2++)
												{
													if(ine.get(counter_2).get("face").toString().equals("ine0"))
													{
														tempIneFace = tempIneFace + "0";
													}
													else if(ine.get(counter_2).get("face").toString().equals("ine1"))
													{
														tempIneFace = tempIneFace + "1";
													}
													else if(ine.get(counter_2).get("face").toString().equals("ine2"))
													{
														tempIneFace = tempIneFace + "2";
													}
													else if(ine.get(counter_2).get("face").toString().equals("ine4"))
													{
														tempIneFace = tempIneFace + "4";
													}
													else if(ine.get(counter_2).get("face").toString().equals("damage"))
													{
														tempIneFace = tempIneFace + "d";
													}
													else
													{
														tempIneFace = tempIneFace + "0";
													}
												}

												editor.putString("ineFace", tempIneFace);

											}
										});
										as.start();
										ine.get(counter).put("status", "appear");
								}
								else
								{
									ImageView ineImageView = (ImageView) ine30.get("ineImageView");
									// Path for older APIs: a view animation draws the move without
									// changing layout, which is why the end callback restores the
									// margins.
									TranslateAnimation ta = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.ABSOLUTE, tawaraImageViewLeft - Integer.parseInt(ine30.get("x").toString()), Animation.ABSOLUTE, -(ineImageView.getHeight()), Animation.ABSOLUTE, tawaraImageViewPosition[1] - Integer.parseInt(ine30.get("y").toString()));

									ta.setDuration(500);
									final int index = counter;

									ta.setAnimationListener(new TranslateAnimation.AnimationListener()
									{
										public void onAnimationStart(Animation animation)
										{

											FrameLayout frameLayout = (FrameLayout) findViewById(R.id.harvestFrameLayout);
										}

										public void onAnimationRepeat(Animation animation)
										{
										}

										public void onAnimationEnd(Animation animation)
										{


											ine.get(index).put("status", "waiting");
											ine.get(index).put("commingUpTime", System.currentTimeMillis());
											ImageView ineImageView = (ImageView) ine.get(index).get("ineImageView");
											ineImageView.setVisibility(View.INVISIBLE);

											//元の位置に戻す
											FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ine0Bitmap.getWidth(), ine0Bitmap.getHeight());
											// Resets the slot to its original margins and size, in
											// the same way onCreate placed it.
											layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
											layoutParams.setMargins(Integer.parseInt(ine.get(index).get("x").toString()), Integer.parseInt(ine.get(index).get("y").toString()), 0, 0);
											ineImageView.setLayoutParams(layoutParams);

											// Uses the same storage cap and per-face scores as the
											// animator path.
											if((maxIne >= 1000) || (inePoints < 1000))
											{
												if(ine.get(index).get("face").toString().equals("ine1"))
												{
													inePoints = inePoints + 10;
												}
												else if(ine.get(index).get("face").toString().equals("ine2"))
												{
													inePoints = inePoints + 20;
												}
												else if(ine.get(index).get("face").toString().equals("ine4"))
												{
													inePoints = inePoints + 100;
												}
												else if(ine.get(index).get("face").toString().equals("ine0"))
												{
													inePoints = inePoints + 1;
												}
											}

											// As in the animator path, the face returns to ine0
											// before re-encoding, so the slot saves as 0.
											ine.get(index).put("face", "ine0");

											TextView ineTextView = ((TextView) findViewById(R.id.ineTextView));
											ineTextView.setText(inePoints + "\n稲");
											IneCrypt.setInePointsHarvest(HarvestActivity.this, inePoints);


											//SharedPreferenceに保存するための稲の状態
											String tempIneFace = "";

											for(int counter_2 = 0; counter_2 < NUMBER_OF_INE; counter_2++)
											{
												if(ine.get(counter_2).get("face").toString().equals("ine0"))
												{
													tempIneFace = tempIneFace + "0";
												}
												else if(ine.get(counter_2).get("face").toString().equals("ine1"))
												{
													tempIneFace = tempIneFace + "1";
												}
												else if(ine.get(counter_2).get("face").toString().equals("ine2"))
												{
													tempIneFace = tempIneFace + "2";
												}
												else if(ine.get(counter_2).get("face").toString().equals("ine4"))
												{
													tempIneFace = tempIneFace + "4";
												}
												else if(ine.get(counter_2).get("face").toString().equals("damage"))
												{
													tempIneFace = tempIneFace + "d";
												}
												else
												{
													tempIneFace = tempIneFace + "0";
												}
											}

											editor.putString("ineFace", tempIneFace);

										}
									});
									ineImageView.startAnimation(ta);
								}

								// Marks the slot damaging for the 500 ms flight so that neither
								// touches nor update() pick it. Clearing the planted flag keeps
								// the restore pass from raising it again; the animation end then
								// sets waiting.
								ine30.put("status", "damaging");
								ine30.put("commingUpTime", System.currentTimeMillis());
								ine30.put("ine", false);

							}

						}

					}
				}

				break;
			}



			return true;
		}
	}






	/** 画面制御タイマー */
	class MyTimerTask extends TimerTask
	{
		/** ハンドラを使用して処理をキューイングする */
		@Override
		public void run()
		{
			// Runs on the timer thread, so it only posts update() to the main-thread handler.
			mHandler.post(
				new Runnable()
				{
					public void run()
					{
						update();
					}
				});
		}

	}

	/**
	 * Called every 100 ms on the UI thread. It first raises planted rice that are still waiting.
	 * Once the scaled interval has passed, it may then raise one new rice, apply pest damage and
	 * re-encode all faces.
	 */
	void update()
	{
		long currentTime = System.currentTimeMillis();

		//保存されていた稲を表示
		for(int counter = 0; counter < NUMBER_OF_INE; counter++)
		{
			if(ine.get(counter).get("status").toString().equals("waiting"))
			{
				// A planted slot that is still waiting comes from preferences. Its status becomes
				// moving below, so each one is raised only once.
				if(ine.get(counter).get("ine") != null && (Boolean) ine.get(counter).get("ine"))
				{
					// Restored rice all take lastCommingUpTime as their rise time, and the
					// six-hour damage check measures from that time.
					ine.get(counter).put("commingUpTime", lastCommingUpTime);
					ImageView ineImageView = (ImageView) ine.get(counter).get("ineImageView");

					ineImageView.setVisibility(View.VISIBLE);

					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1)
					{
						// Lifted by its own height over 1 s; the touch hit box expects this raised
						// position.
						final ObjectAnimator ty = ObjectAnimator.ofFloat(ineImageView, "translationY", new float[]{-(ineImageView.getHeight())});
						ty.setDuration(1000);
						final int index = counter;
						ty.addListener(new AnimatorListenerAdapter()
						{
							public void onAnimationEnd(Animator a)
							{
								ine.get(index).put("status", "appear");
							}
						});
						ty.start();
						ine.get(counter).put("status", "appear");
					}
					else
					{
						TranslateAnimation ta = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.ABSOLUTE, -(ineImageView.getHeight()));

						ta.setDuration(1000);
						ta.setFillEnabled(true);
						// fillAfter keeps the lifted position drawn after the view animation ends.
						ta.setFillAfter(true);
						final int index = counter;

						ta.setAnimationListener(new TranslateAnimation.AnimationListener()
						{
							public void onAnimationStart(Animation animation)
							{
							}

							public void onAnimationRepeat(Animation animation)
							{
							}

							public void onAnimationEnd(Animation animation)
							{
								ine.get(index).put("status", "appear");


							}
						});

						ineImageView.startAnimation(ta);
					}

					//保存時にダメージを受けていた稲
					if(ineFace.charAt(counter) == 'd')
					{
						// A saved 'd' restores the damage face. Other saved codes are not
						// restored, and a new face is rolled below.
						ineImageView.setImageBitmap(ine3Bitmap);
						ine.get(counter).put("face", "damage");
					}
					else
					{
						int randomFace;

						// randomFace runs from 0 to 99. With spouseKind 1 and premiumEffect 0:
						// 0–87 gives ine0 (88%), 88–97 gives ine1 (10%), and the last 2% splits
						// two thirds ine2 and one third ine4. A premiumEffect of 100 moves the
						// cuts to 76 and 96.
						randomFace = (int) (Math.random() * 100);

						if(settings.getString("spouseKind", "").toString().equals("1"))
						{
							if(randomFace < 88 - (12 * premiumEffect / 100))
							{
								ineImageView.setImageBitmap(ine0Bitmap);
								ine.get(counter).put("face", "ine0");
							}
							else if(randomFace < 98 - (2 * premiumEffect / 100))
							{
								ineImageView.setImageBitmap(ine1Bitmap);
								ine.get(counter).put("face", "ine1");
							}
							else if((double)(Math.random() * 3) < 2)
							{
								ineImageView.setImageBitmap(ine2Bitmap);
								ine.get(counter).put("face", "ine2");
							}
							else
							{
								ineImageView.setImageBitmap(ine4Bitmap);
								ine.get(counter).put("face", "ine4");
							}
						}
						else
						{
							// For other spouse kinds, premiumEffect 0 gives 94% ine0 and 5% ine1,
							// premiumEffect 100 moves the cuts to 88 and 98, and the last part
							// splits the same way.
							if(randomFace < 94 - (6 * premiumEffect / 100))
							{
								ineImageView.setImageBitmap(ine0Bitmap);
								ine.get(counter).put("face", "ine0");
							}
							else if(randomFace < 99 - (1 * premiumEffect / 100))
							{
								ineImageView.setImageBitmap(ine1Bitmap);
								ine.get(counter).put("face", "ine1");
							}
							else if((double)(Math.random() * 3) < 2)
							{
								ineImageView.setImageBitmap(ine2Bitmap);
								ine.get(counter).put("face", "ine2");
							}
							else
							{
								ineImageView.setImageBitmap(ine4Bitmap);
								ine.get(counter).put("face", "ine4");
							}
						}
					}
					// The slot stays moving until the rise finishes, and the animation end sets
					// appear, which makes it touchable. Statuses set during the animation branch
					// above are replaced here.
					ine.get(counter).put("status", "moving");
				}
			}
		}

		//新しい稲を出す
		if(currentTime > (lastCommingUpTime + (long) (ineSpeed * 100 / (100 + itemEffect))))
		{
			// Entered only after the scaled interval has passed since lastCommingUpTime: 4000 ms
			// with no items, or 2000 ms when itemEffect is 100.
			for(int counter = 0; counter < NUMBER_OF_INE; counter++)
			{
				// Candidates are empty slots, meaning waiting and not planted.
				if(ine.get(counter).get("status").toString().equals("waiting") && (ine.get(counter).get("ine") == null || !(Boolean) ine.get(counter).get("ine")))
				{

					int x = Integer.parseInt(ine.get(counter).get("x").toString());
					int y = Integer.parseInt(ine.get(counter).get("y").toString());

					// Each candidate has a 1 in 30 chance per tick, since only 0 passes. The loop
					// ends at the first success, so at most one rice rises per tick.
					int stop = (int) (Math.random() * 30);
					if(stop < 1)
					{

						// A slot that has risen before gets the current time. A slot that has not
						// gets lastCommingUpTime plus 1500000 / (100 + itemEffect), which is 15 s
						// with no effect.
						if(ine.get(counter).get("commingUpTime") != null && Long.parseLong(ine.get(counter).get("commingUpTime").toString()) != 0)
						{
							ine.get(counter).put("commingUpTime", currentTime);
						}
						else
						{
						ine.get(counter).put("commingUpTime", (long) (lastCommingUpTime + (1500000 / (100 + itemEffect))));


						}
						// Catch-up rule: within 17 s of the last spawn the clock jumps to now;
						// otherwise it advances by 15 s (with no effect). For example, a last
						// value of 0 at now 40 s becomes 15 s, which is still past the interval,
						// so later ticks keep spawning until the clock comes within 17 s.
						if(currentTime < (lastCommingUpTime + (1700000 / (100 + itemEffect))))
						{
							lastCommingUpTime = currentTime;
						}
						else
						{
							lastCommingUpTime = lastCommingUpTime + (long) (1500000 / (100 + itemEffect));
						}

						// Only put here; the autosave or onPause commits it.
						editor.putLong("lastCommingUpTime", lastCommingUpTime);

						ImageView ineImageView = (ImageView) ine.get(counter).get("ineImageView");
						ineImageView.setVisibility(View.VISIBLE);
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1)
						{
							// Uses the same lift of one view height over 1 s as the restore pass.
							final ObjectAnimator ty = ObjectAnimator.ofFloat(ineImageView, "translationY", new float[]{-ineImageView.getHeight()});
							ty.setDuration(1000);
							final int index = counter;
							ty.addListener(new AnimatorListenerAdapter()
							{
								public void onAnimationEnd(Animator a)
								{
									ine.get(index).put("status", "appear");
								}
							});
							ty.start();
							ine.get(counter).put("status", "appear");
						}
						else
						{
							TranslateAnimation ta = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.ABSOLUTE, -(ineImageView.getHeight()));

							ta.setDuration(1000);
							ta.setFillEnabled(true);
							ta.setFillAfter(true);
							final int index = counter;

							ta.setAnimationListener(new TranslateAnimation.AnimationListener()
							{
								public void onAnimationStart(Animation animation)
								{
								}

								public void onAnimationRepeat(Animation animation)
								{
								}

								public void onAnimationEnd(Animation animation)
								{
									ine.get(index).put("status", "appear");


								}
							});

							ineImageView.startAnimation(ta);
						}


					Bitmap bitmap;
						int randomFace;

						randomFace = (int) (Math.random() * 100);

						// Uses the same face odds as the restore pass, based on spouseKind and
						// premiumEffect.
						if(settings.getString("spouseKind", "").toString().equals("1"))
						{
							if(randomFace < 88 - (12 * premiumEffect / 100))
							{
								bitmap = ine0Bitmap;
								ine.get(counter).put("face", "ine0");

							}
							else if(randomFace < 98 - (2 * premiumEffect / 100))
							{
								bitmap = ine1Bitmap;
								ine.get(counter).put("face", "ine1");
							}
							else if((double)(Math.random() * 3) < 2)
							{
								bitmap = ine2Bitmap;
								ine.get(counter).put("face", "ine2");
							}
							else
							{
								bitmap = ine4Bitmap;
								ine.get(counter).put("face", "ine4");

							}
						}
						else
						{

							if(randomFace < 94 - (6 * premiumEffect / 100))
							{
								bitmap = ine0Bitmap;
								ine.get(counter).put("face", "ine0");

							}
							else if(randomFace < 99 - (1 * premiumEffect / 100))
							{
								bitmap = ine1Bitmap;
								ine.get(counter).put("face", "ine1");
							}
							else if((double)(Math.random() * 3) < 2)
							{
								bitmap = ine2Bitmap;
								ine.get(counter).put("face", "ine2");
							}
							else
							{
								bitmap = ine4Bitmap;
								ine.get(counter).put("face", "ine4");
							}

						}

						ineImageView.setImageBitmap(bitmap);

						ine.get(counter).put("status", "moving");
						// Setting the planted flag lets onPause save it, and after a restart the
						// restore pass raises this rice again.
						ine.get(counter).put("ine", true);
						break;
					}
				}


				//肥料がなければ6時間経過で害虫被害
				if(!hasManure)
				{
					// Without an effect-1 item, a planted rice whose rise time is more than 6
					// hours (21,600,000 ms) old turns to damage, which scores nothing when
					// harvested. This check runs only on ticks past the spawn interval and only
					// for slots the loop reaches before a spawn ends it.
					if(ine.get(counter).get("ine") != null && (Boolean) ine.get(counter).get("ine") && currentTime > (Long.parseLong(ine.get(counter).get("commingUpTime").toString()) + (long) (1000 * 60 * 60 * 6)))
					{
						((ImageView) ine.get(counter).get("ineImageView")).setImageBitmap(ine3Bitmap);
						ine.get(counter).put("face", "damage");
					}
				}

			}

			//SharedPreferenceに保存するための稲の状態
			ineFace = "";

			// Re-encodes all thirty faces after the spawn and damage changes into the field that
			// onPause writes.
			for(int counter = 0; counter < NUMBER_OF_INE; counter++)
			{
				if(ine.get(counter).get("face").toString().equals("ine0"))
				{
					ineFace = ineFace + "0";
				}
				else if(ine.get(counter).get("face").toString().equals("ine1"))
				{
					ineFace = ineFace + "1";
				}
				else if(ine.get(counter).get("face").toString().equals("ine2"))
				{
					ineFace = ineFace + "2";
				}
				else if(ine.get(counter).get("face").toString().equals("ine4"))
				{
					ineFace = ineFace + "4";
				}
				else if(ine.get(counter).get("face").toString().equals("damage"))
				{
					ineFace = ineFace + "d";
				}
				else
				{
					ineFace = ineFace + "0";
				}
			}

			// Put for the next commit, so the autosave can store faces without waiting for
			// onPause.
			editor.putString("ineFace", ineFace);

		}

	}


}
