/*
 * Runs one timed battle against the country passed in through the intent's countryMap, then
 * settles the result. onCreate shows the enemy, the equipped items and a start button.
 * startListener builds two gauge views and starts a daemon Timer; its MyTimerTask posts battle()
 * to the main thread every 1.5 s. battle() alternates player and enemy hits, shrinking the gauge
 * widths, and on a win or loss cancels the timer. A win passes through okListener, an optional
 * treasure dialog and resultDialogListener, which may grant a region conquest and an office rank;
 * a loss takes residents away and returns to AroundActivity.
 */
package net.obdefen.myojiBakumatsu;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.URLEncoder;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import net.obdefen.util.string.IneCrypt;

/**
 * 戦闘画面
 */
public class AroundBattleActivity extends TemplateActivity {

    /**
     * Counts battle() calls: even values are the player's attack and odd values the enemy's.
     * onCreate sets it to 0, so the first tick is always the player's hit.
     */
    int turn;
    /**
     * Equipment totals read once in onCreate and kept for the whole battle. In battle() each point
     * moves damage by a thousandth of the seed: offense 200 adds seed×200/100/10, which is 20% of
     * the seed.
     */
    double itemEffectOffense, itemEffectDefense;
    /**
     * Flat damage added to every player hit after the defense subtraction and before clamping.
     * Nothing in this class changes it from 0.
     */
    int rareBonus = 0;
    /**
     * Created by startListener and shrunk by battle(). Their current pixel widths are the
     * remaining strength, starting at 200 dp each. Both are null until the start button is
     * pressed, and battle() reads them without a check.
     */
    View enemyGaugeView, villageGaugeView;
    /**
     * Banner added by startListener; battle() rewrites its text each turn to name the side that
     * attacked.
     */
    TextView attackTextView;
    int enemyImageWrapAnimationCount;
    /**
     * Row of the country under attack, taken from the intent extras. This class reads its
     * country_name, area, head_name, country_id, power and treasure_item_id entries through
     * toString(), and parses the numeric ones with Integer.parseInt.
     */
    Map countryMap;
    /**
     * The hit sound plays on every turn and the win sound on victory, each only when the music
     * preference is "1". onDestroy releases both players and sets them to null, which is why every
     * start() call is null-checked.
     */
    MediaPlayer shortSoundHit, shortSoundWin;
    /**
     * Pixels per dp (1.0 at 160 dpi, 1.5 at 240 dpi). Every layout size, margin and damage seed is
     * multiplied by it, so the gauges and the damage that shrinks them share one pixel scale. For
     * example, density 2 gives 400 px gauges and player seeds of up to 119.
     */
    float scaledDensity;
    int attackLabelAnimationCount;
    /**
     * Created together in startListener. mTimer is cancelled and set to null on a win, a loss or
     * onDestroy, so the null checks elsewhere tell whether ticks may still come.
     */
    MyTimerTask timerTask = null;

    Timer mTimer = null;
    /**
     * Built on the main thread when the activity is constructed. Runnables posted from the Timer
     * thread therefore run on the UI thread, where views may be changed.
     */
    Handler mHandler = new Handler();
    /**
     * Read-only master data (items, rank names, famous surnames) and the player's saved state.
     * Each helper is fetched once in onCreate, and later reads and writes go through its methods.
     */
    MyojiBakumatsuData myojiBakumatsuData;
    SQLiteDatabase myojiBakumatsuDataDb;
    MyojiBakumatsuUserData myojiBakumatsuUserData;
    SQLiteDatabase myojiBakumatsuUserDataDb;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.around_battle);

        // The country is taken from the intent extras, which are kept when the screen is
        // recreated. With no extras at all, countryMap stays null, and the screen depends on the
        // extras being present.
        if (countryMap == null){
            Bundle extras = this.getIntent().getExtras();
            if (extras != null){
                // An extras bundle without a countryMap entry sends the player to AroundActivity.
                // The return stops onCreate before any code reads the missing map.
                if(extras.get("countryMap") == null) {
                    this.startActivity(new Intent(this, AroundActivity.class));
                    this.finish();
                    return;
                }
                // 攻撃対象の国マップ
                countryMap = (Map) this.getIntent().getExtras().getSerializable("countryMap");
            }
        }

        // 幕末データ
        myojiBakumatsuData = MyojiBakumatsuData.getInstance(this, this.getResources().getAssets());
        // The helpers fetched here are shared by battle() and every listener. These readable
        // handles are opened alongside them.
        myojiBakumatsuDataDb = myojiBakumatsuData.getReadableDatabase();
        // ユーザーデータ
        myojiBakumatsuUserData = MyojiBakumatsuUserData.getInstance(this, this.getResources().getAssets());
        myojiBakumatsuUserDataDb = myojiBakumatsuUserData.getReadableDatabase();

        // Media player 読込み
        shortSoundHit = MediaPlayer.create(AroundBattleActivity.this, R.raw.hit01);
        shortSoundWin = MediaPlayer.create(AroundBattleActivity.this, R.raw.kendo_girls05);
        // 設定値読込み
        SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);

        // 敵情報設定
        TextView titleTextView = (TextView) findViewById(R.id.titleTextView);
        // The title, the enemy label and the start button appear only before the fight;
        // startListener hides them.
        titleTextView.setText(countryMap.get("country_name").toString() + "に攻め込みました");
        
        // Area 8 and above uses the 領主 label and lower areas use 藩主. For example, area 9 shows 領主
        // and area 2 shows 藩主.
        int area = Integer.parseInt(countryMap.get("area").toString());
        TextView enemyTextView = (TextView) findViewById(R.id.enemyTextView);
        if(area >= 8) {
            enemyTextView.setText("敵の情報:領主 " + countryMap.get("head_name"));            
        } else {
            enemyTextView.setText("敵の情報:藩主 " + countryMap.get("head_name"));            
        }

        // 装備アイテム配置処理
        String fitStr = "";
        // The equipped items fill the icon slots here and the list dialog in itemListener. An
        // empty list puts the no-equipment text into the village label instead of icons.
        List itemList = myojiBakumatsuUserData.getFitItems();
        if (itemList.size() == 0) {
            fitStr += "装備なし";
        } else {
            // 装備アイテム情報表示
            int fix = 0;
            // The loop stops at index 4 because the layout has exactly four slots, itemImageView1
            // to itemImageView4. Items past the fourth appear only in the dialog opened from the
            // village label.
            for (int i = 0; i < itemList.size(); i++) {
                if (i >= 4) {
                    break;
                }
                Map itemMap = (Map) itemList.get(i);
                // 装備アイテム画像取得
                try {
                    // アイテム画像取得
                    String imageDir = "";
                    // item_kind picks the asset folder: 1 goes to item/1/, 2 and 3 share item/2/,
                    // 4 goes to item/4/ and 5 to item/5/. Any other kind leaves the prefix empty,
                    // so the file is looked up at the asset root. okListener and itemListener
                    // repeat this mapping, and all three must change together.
                    if (itemMap.get("item_kind").toString().equals("1")) {
                        imageDir = "item/1/";
                    } else if (itemMap.get("item_kind").toString().equals("2")
                            || itemMap.get("item_kind").toString().equals("3")) {
                        imageDir = "item/2/";
                    } else if (itemMap.get("item_kind").toString().equals("4")) {
                        imageDir = "item/4/";
                    } else if (itemMap.get("item_kind").toString().equals("5")) {
                        imageDir = "item/5/";
                    }
                    // A missing asset or a null item_image throws here. The catch below logs it
                    // and the loop goes on, so one bad item leaves only its own slot blank.
                    InputStream is = this.getResources().getAssets().open(imageDir + itemMap.get("item_image").toString());
                    Bitmap b = BitmapFactory.decodeStream(is);
                    SoftReference<Bitmap> b2 = new SoftReference<Bitmap>(b);

                    // 装備アイテム画像配置
                    FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                            (int) (30 * scaledDensity), (int) (30 * scaledDensity));
                    layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
                    layoutParams.setMargins((int) ((125 + fix * 30) * scaledDensity), (int) (15 * scaledDensity),
                            0, 0);

                    // decodeStream has already read the stream, so closing it before the bitmap is
                    // placed does not affect the ImageView.
                    is.close();
                    // The index picks the slot directly, so slot n shows the n-th entry of
                    // getFitItems() in list order.
                    if (i == 0) {
                        ImageView itemImageView = (ImageView) findViewById(R.id.itemImageView1);
                        itemImageView.setImageBitmap(b2.get());
                    } else if (i == 1) {
                        ImageView itemImageView = (ImageView) findViewById(R.id.itemImageView2);
                        itemImageView.setImageBitmap(b2.get());
                    } else if (i == 2) {
                        ImageView itemImageView = (ImageView) findViewById(R.id.itemImageView3);
                        itemImageView.setImageBitmap(b2.get());
                    } else if (i == 3) {
                        ImageView itemImageView = (ImageView) findViewById(R.id.itemImageView4);
                        itemImageView.setImageBitmap(b2.get());
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
                fix++;
            }
        }
        // When items are equipped, fitStr stays empty and the label ends at the colon; the icons
        // carry the item information instead.
        TextView resultTextView = (TextView) findViewById(R.id.villageTextView);
        resultTextView.setText(prefs.getString("myoji", "") + "家の情報:" + fitStr);

        // Reset so that the first battle() call is the player's attack.
        turn = 0;

        
        // 敵画像設定
        try {
            // The enemy portrait is the asset aroundEnemy/around_enemy plus the country_id plus
            // .png; country 12, for example, loads aroundEnemy/around_enemy12.png. If the file is
            // missing, the error is logged and the layout's default image stays.
            ImageView enemyImageView = (ImageView) findViewById(R.id.enemyImageView);
            String imageDir1 = "aroundEnemy/around_enemy" + countryMap.get("country_id").toString()
                    + ".png";
            
            InputStream is = this.getResources().getAssets().open(imageDir1);
            Bitmap b = BitmapFactory.decodeStream(is);
            SoftReference<Bitmap> b2 = new SoftReference<Bitmap>(b);
            enemyImageView.setImageBitmap(b2.get());             
            is.close();
                
        } catch (Exception e) {
            e.printStackTrace();
        }

        // 装備補正取得
        itemEffectOffense = myojiBakumatsuUserData.getFitEffectOffense();
        // Both bonuses are read once here, so every turn of this battle uses the same values.
        itemEffectDefense = myojiBakumatsuUserData.getFitEffectDefense();

        // Population becomes power only above 100: 1,000 gives 1,000/20 = 50, and 100 or less
        // gives 0. battle() applies the same rule.
        int power = myojiBakumatsuUserData.getPopulation();
        if (power > 100) {
            power = power / 20;
        } else {
            power = 0;
        }
        TextView powerRateTextView = (TextView) findViewById(R.id.powerRateTextView);    
        // The multiplier label shows the ceiling of defense plus offense. For example, 120 and
        // 35.5 give ceil(155.5), shown as "x 156".
        powerRateTextView.setText("x " + Integer.toString((int)Math.ceil(itemEffectDefense + itemEffectOffense / 1)));

        Resources r = getResources();
        // DisplayMetricsを取得
        DisplayMetrics displayMetrics = r.getDisplayMetrics();
        // ピクセル密度(DPI): 160dpi = (160/160 dpi) = density 1
        // 240 dpi = (240 / 160 dpi) = density 1.5
        scaledDensity = displayMetrics.density;

        // The battle begins only when this button is pressed. Until then no gauges exist and no
        // timer runs.
        Button startButton = (Button) findViewById(R.id.startButton);
        startButton.setOnClickListener(startListener);

        TextView villageTextView = (TextView) findViewById(R.id.villageTextView);         
        
        // This is the same villageTextView as resultTextView above, found again by id. Tapping it
        // opens the list of equipped items.
        villageTextView.setOnClickListener(itemListener);

    }
    
    
    
    /**
     * BGM再生
     */
    @Override
    protected void onResume()
    {
        super.onResume();
        // Battle music starts on every resume, including the first display. onPause only requests
        // the stop.
        BgmManager.newIntance(this).playSound(R.raw.basamido);
    }
    @Override
    protected void onPause()
    {
        super.onPause();
        // Only marks the music for stopping. onStop does the stopping, and only if the mode is
        // still this value then.
        BgmManager.newIntance(this).setMode(BgmManager.BgmManagerState.STOP_REQUESTED);
    }

    @Override
    public void onDestroy() {
        // The timer is cancelled first so that no new battle() posts are queued. Removing the
        // handler's callbacks then drops any post already queued, so battle() never runs after the
        // players below are released.
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        mHandler.removeCallbacksAndMessages(null);
        // The players are released and set to null. battle() checks for null before calling
        // start(), so a late call never touches a released player.
        if (shortSoundHit != null) {
            shortSoundHit.release();
            shortSoundHit = null;
        }
        if (shortSoundWin != null) {
            shortSoundWin.release();
            shortSoundWin = null;
        }
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
    }
    
    @Override
    public void onStop() {
        super.onStop();
        // playSound(-1) runs only when the mode read back here is still the STOP_REQUESTED set in
        // onPause.
        if (BgmManager.newIntance(this).getMode() == BgmManager.BgmManagerState.STOP_REQUESTED) {
            BgmManager.newIntance(this).playSound(-1);
        }
    }

    // 戦闘1ターン分の処理
    void battle() {
        // 設定値読込み
        SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);

        // 最終戦闘日時記録
        SharedPreferences.Editor editor = prefs.edit();
        // Every turn saves the current time as battleTime and commits it synchronously on the UI
        // thread. The last value stored is therefore the time of the final turn.
        editor.putLong("battleTime", System.currentTimeMillis());
        editor.commit();        

        // Same population rule as onCreate: above 100 it is population/20, so 1,000 gives 50. The
        // result only increases the damage the enemy deals.
        int village_power = myojiBakumatsuUserData.getPopulation();
        if (village_power > 100) {
            village_power = village_power / 20;
        } else {
            village_power = 0;
        }

        // Current gauge widths in pixels, from the last layout pass and not from LayoutParams set
        // during this call. They are reduced by this turn's damage and compared with 0 in the end
        // test below.
        int enemyMax = enemyGaugeView.getWidth();
        int villageMax = villageGaugeView.getWidth();

        // On even turns the player hits the enemy gauge; on odd turns the country hits the village
        // gauge.
        if (turn % 2 == 0) {
            attackTextView.setText("　" + prefs.getString("myoji", "") + "家の攻撃\n　敵にダメージを与えた");
            enemyImageWrapAnimationCount = 0;

            // 敵ダメージ算出
            double damageMax = 60;
            // The seed is a random integer from 0 up to just under 60 × density, so damage scales
            // with the pixel gauge. At density 1.5 the range is 0 to 89.
            int seed = (int) (Math.random() * damageMax * scaledDensity);

            // Example with seed 40, offense 200, country power 30 and 5 controlled-plus-allied
            // countries: 40×200/100/10 = 8, giving 48; power removes 30×40/100 = 12, leaving 36;
            // the subtraction below removes 40×55/100 = 22, leaving 14; rareBonus 0 keeps 14.
            int damage = (int) (seed * itemEffectOffense / 100 / 10) + seed;
            damage -= (Integer.parseInt(countryMap.get("power").toString()) * seed) / 100;

            // 藩／領の防御力で減算
            int seedDefense = seed * (myojiBakumatsuUserData
                    .getUnderControllCountry() + myojiBakumatsuUserData
                    .getAllianceCountry() + 50) / 100;
            // The player's controlled and allied country count plus 50 sets this subtraction as a
            // percentage of the seed. With no such countries it still removes half the seed, and
            // at 50 or more it removes the whole seed, so the clamp lifts the result to 1.
            damage -= seedDefense;

            // The bonus is added before the clamp. The clamp then keeps damage between 1 and the
            // current gauge width: every player hit removes at least one pixel, and damage equal
            // to the width empties the gauge exactly.
            damage += rareBonus;

            // ダメージ制限処理
            if (damage > enemyGaugeView.getWidth()) {
                damage = enemyGaugeView.getWidth();
            } else if (damage < 1) {
                damage = 1;
            }

            // enemyMax is used only for the end test. The gauge itself shrinks through the new
            // LayoutParams below.
            enemyMax -= damage;

            // New LayoutParams must repeat the gravity and the 60,60 dp margins from
            // startListener. Otherwise the gauge would move to the frame's corner when its width
            // changes.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    enemyGaugeView.getWidth() - damage, (int) (20 * scaledDensity));
            params.gravity = Gravity.TOP | Gravity.LEFT;
            params.setMargins((int) (60 * scaledDensity), (int) (60 * scaledDensity),
                    0, 0);
            enemyGaugeView.setLayoutParams(params);
            enemyGaugeView.invalidate();

            // 効果音
            AudioManager am = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
            int mode = am.getRingerMode();
            // The hit sound needs the music preference to be "1", which is also the default when
            // the preference was never set.
            if (shortSoundHit != null && prefs.getString("music", "1").equals("1")) {
                shortSoundHit.start();
            }
        } else {
            attackTextView.setText("　" + countryMap.get("country_name").toString() + "の攻撃\n　敵からダメージを受けた");
            enemyImageWrapAnimationCount = 0;

            // 味方ダメージ算出
            double damageMax = 55;
            // The enemy's seed runs from 0 up to just under 55 × density, slightly narrower than
            // the player's 60.
            int seed = (int) (Math.random() * damageMax * scaledDensity);

            // Example with seed 40, defense 100, population 1,000 (power 50), country power 30 and
            // 5 controlled-plus-allied countries: 40 − 40×100/100/10 = 36; adding 50×40/100 = 20
            // gives 56; adding 30×40/100 = 12 gives 68; adding 40×55/100 = 22 gives 90, which is
            // then clamped to the village gauge width.
            int damage = seed - (int) (seed * itemEffectDefense / 100 / 10);
            damage += village_power * seed / 100;
            damage += (Integer.parseInt(countryMap.get("power").toString()) * seed) / 100;

            // 藩／領の攻撃力で加算
            int seedOffense = seed * (myojiBakumatsuUserData
                    .getUnderControllCountry() + myojiBakumatsuUserData
                    .getAllianceCountry() + 50) / 100;
            // The controlled-plus-allied count that weakens the player's hits also strengthens the
            // enemy's, by (count + 50)% of the seed.
            damage += seedOffense;

            // ダメージ制限処理
            if (damage > villageGaugeView.getWidth()) {
                damage = villageGaugeView.getWidth();
            } else if (damage < 1) {
                damage = 1;
            }

            // The clamp above keeps damage between 1 and the gauge width. villageMax reaches 0
            // only when damage equals the whole remaining width.
            villageMax -= damage;

            // The village gauge keeps its 60,400 dp position from startListener; only its width
            // changes.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    villageGaugeView.getWidth() - damage, (int) (20 * scaledDensity));
            params.gravity = Gravity.TOP | Gravity.LEFT;
            params.setMargins((int) (60 * scaledDensity), (int) (400 * scaledDensity),
                    0, 0);
            villageGaugeView.setLayoutParams(params);
            villageGaugeView.invalidate();

            // 効果音
            AudioManager am = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
            int mode = am.getRingerMode();
            if (shortSoundHit != null && prefs.getString("music", "1").equals("1")) {
                shortSoundHit.start();
            }
        }
        // The counter advances after the hit so the next tick switches sides. The end test below
        // uses this call's widths.
        turn++;

        // ゲーム終了判定
        if (enemyMax <= 0) {
            // 勝利時の処理
            if (mTimer != null) {
                // Cancelling the timer stops the ticks, so no further turns start while the result
                // panel is open.
                mTimer.cancel();
                mTimer = null;
            }

            AudioManager am = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
            int mode = am.getRingerMode();
            // The win sound follows the same music preference rule as the hit sound.
            if (shortSoundWin != null && prefs.getString("music", "1").equals("1")) {
                shortSoundWin.start();
            }

            // The result panel is built in code: a 240×220 dp frame at 40,100 dp. It holds the win
            // text, three share buttons in one row at x 20, 100 and 180 dp, and an OK button that
            // leads to okListener.
            FrameLayout frameLayout = new FrameLayout(this);
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams((int) (240 * scaledDensity),
                    ((int) (220 * scaledDensity)));
            layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
            layoutParams.setMargins((int) (40 * scaledDensity), (int) (100 * scaledDensity), 0, 0);
            frameLayout.setLayoutParams(layoutParams);
            frameLayout.setBackgroundResource(R.drawable.attack_back);

            TextView textView = new TextView(this);
            layoutParams = new FrameLayout.LayoutParams((int) (240 * scaledDensity), (int) (220 * scaledDensity));
            layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
            layoutParams.setMargins((int) (20 * scaledDensity), (int) (10 * scaledDensity), 0, 0);
            textView.setLayoutParams(layoutParams);
            // The amount in this text is a literal and must match the 20000 added to the points
            // below.
            textView.setText("戦いに勝利!!" + "20,000稲獲得");
            frameLayout.addView(textView);

            ImageButton twitterButton = new ImageButton(this);
            layoutParams = new FrameLayout.LayoutParams((int) (40 * scaledDensity), (int) (40 * scaledDensity));
            layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
            layoutParams.setMargins((int) (20 * scaledDensity), (int) (60 * scaledDensity), 0, 0);
            twitterButton.setLayoutParams(layoutParams);
            twitterButton.setPadding(0, 0, 0, 0);
            // Background 0 removes the button frame so only the icon shows, and zero padding keeps
            // the icon at the full 40 dp.
            twitterButton.setBackgroundResource(0);
            twitterButton.setImageResource(R.drawable.twitter);
            twitterButton.setOnClickListener(tweetListener);
            frameLayout.addView(twitterButton);

            ImageButton facebookButton = new ImageButton(this);
            layoutParams = new FrameLayout.LayoutParams((int) (40 * scaledDensity), (int) (40 * scaledDensity));
            layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
            layoutParams.setMargins((int) (100 * scaledDensity), (int) (60 * scaledDensity), 0, 0);
            facebookButton.setLayoutParams(layoutParams);
            facebookButton.setPadding(0, 0, 0, 0);
            facebookButton.setBackgroundResource(0);
            facebookButton.setImageResource(R.drawable.facebook);
            facebookButton.setOnClickListener(facebookListener);
            frameLayout.addView(facebookButton);

            ImageButton lineButton = new ImageButton(this);
            layoutParams = new FrameLayout.LayoutParams((int) (40 * scaledDensity), (int) (40 * scaledDensity));
            layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
            layoutParams.setMargins((int) (180 * scaledDensity), (int) (60 * scaledDensity), 0, 0);
            lineButton.setLayoutParams(layoutParams);
            lineButton.setPadding(0, 0, 0, 0);
            lineButton.setBackgroundResource(0);
            lineButton.setImageResource(R.drawable.line);
            lineButton.setOnClickListener(lineListener);
            frameLayout.addView(lineButton);

            Button button = new Button(this);
            layoutParams = new FrameLayout.LayoutParams((int) (200 * scaledDensity), (int) (40 * scaledDensity));
            layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
            layoutParams.setMargins((int) (20 * scaledDensity), (int) (160 * scaledDensity), 0, 0);
            button.setLayoutParams(layoutParams);
            button.setText("OK");
            button.setOnClickListener(okListener);
            frameLayout.addView(button);

            ((FrameLayout) findViewById(R.id.frameLayout)).addView(frameLayout);

            // 制圧国登録
            myojiBakumatsuUserData.insertCountry(Integer.parseInt(countryMap.get("country_id").toString()),
                    countryMap.get("country_name").toString(), "2", Integer.parseInt(countryMap.get("area").toString()));

            // The country was saved as controlled with status "2" just above, before OK can be
            // pressed. The region counts read later in okListener and resultDialogListener
            // therefore already include this win.
            myojiBakumatsuUserData.insertVillageHistory(countryMap.get("country_name").toString()+ "を制圧しました!!","38");            
            // 20000稲GET
            int inePoints = IneCrypt.getInePoints(this) + 20000;
            // The points are read, increased by 20,000 and written back. The history row stores
            // both the gain and the new total; for example, 5,000 before gives 25,000.
            IneCrypt.setInePoints(this, inePoints);
            myojiBakumatsuUserData.insertIneUseHistory("6", "制圧特典",
                    "", "ine2.png", 20000, inePoints);

        } else if (villageMax <= 0) {
            // 敗北時の処理
            if (mTimer != null) {
                mTimer.cancel();
                mTimer = null;
            }

            // 連れ去られる住民を選ぶ（名家は除外）
            int comeFamousId = prefs.getInt("comeFamousId", 0);
            // comeFamousId is 0 when the preference was never set. The check before the loop and
            // the loop itself both pass it to isFamous.
            Map awayResidentMap = null;
            // Residents are drawn again and again until one is not a famous family for
            // comeFamousId. Only that one can be taken away; with only famous ones, nobody is.
            boolean takeable = false;
            for (Object resident : myojiBakumatsuUserData.getResident()) {
                Map residentMap = (Map) resident;
                // && binds tighter than ||. A resident makes takeable true only when its own_flg
                // is not "1" and its surname is not famous, and once true it stays true.
                takeable = takeable || !"1".equals(residentMap.get("own_flg")) && !myojiBakumatsuData.isFamous(residentMap.get("myoji").toString(), comeFamousId);
            }
            while (true) {
                // When nobody is takeable, an empty map is used instead of calling
                // getAwayResident. The empty check below then sends the player straight back to
                // the area screen with no dialog.
                awayResidentMap = takeable ? myojiBakumatsuUserData.getAwayResident() : new HashMap();
                // 連れ去る住民がいなければ地域へ戻る
                if (awayResidentMap.isEmpty()) {
                    Intent intent = new Intent(AroundBattleActivity.this, AroundActivity.class);
                    // The area extra lets AroundActivity reopen the area where the battle was
                    // lost.
                    intent.putExtra("area", Integer.parseInt(countryMap.get("area").toString()));
                    startActivity(intent);
                    finish();
                    return;
                }
                if (myojiBakumatsuData.isFamous(awayResidentMap.get("myoji").toString(), comeFamousId)) {
                    continue;
                }
                break;
            }
            // A family above 20 loses a random 10 to 14 people, since (int)(random × 5) is 0 to 4;
            // the loss is saved as a negative insertResident. A family of 20 or fewer is deleted
            // outright, and its whole population is reported as taken. For example, 35 loses 10 to
            // 14, while 18 loses all 18.
            int injustice_population = Integer.parseInt(awayResidentMap.get("population").toString());
            if (Integer.parseInt(awayResidentMap.get("population").toString()) > 20) {
                injustice_population = 10 + (int) (Math.random() * 5);
                myojiBakumatsuUserData.insertResident(awayResidentMap.get("myoji").toString(), -injustice_population,
                        "7", "0", "0");
            } else {
                myojiBakumatsuUserData.deleteMyoji(awayResidentMap.get("myoji").toString());
            }

            // 誰が、何人、連れ去られたかアラート
            final Map fAwayResidentMap = awayResidentMap;
            // Final copies let the dialog listener read the chosen family and the count after
            // battle() has returned.
            final int fInjustice_population = injustice_population;
            // Two non-cancellable dialogs are chained: the defeat message, then the number of
            // people taken. Only the second OK returns to AroundActivity with the area, so the
            // screen stays until both are acknowledged.
            new AlertDialog.Builder(new ContextThemeWrapper(AroundBattleActivity.this, R.style.MyDialogTheme)).setCancelable(false)
                    .setTitle("戦いに敗北・・・").setMessage("次回の戦いに向け、装備を強化してください！")
                    .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {

                            new AlertDialog.Builder(new ContextThemeWrapper(AroundBattleActivity.this, R.style.MyDialogTheme)).setCancelable(false)
                                    .setTitle("")
                                    .setMessage(
                                            fAwayResidentMap.get("myoji").toString() + "家"
                                                    + fInjustice_population + "人が連れ去られました")
                                    .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            int area = Integer.parseInt(countryMap.get("area").toString());
                                            Intent intent = new Intent(AroundBattleActivity.this, AroundActivity.class);
                                            intent.putExtra("area", area);
                                            AroundBattleActivity.this.startActivity(intent);
                                            AroundBattleActivity.this.finish();
                                        }
                                    }).show().setCanceledOnTouchOutside(false);

                        }
                    }).show().setCanceledOnTouchOutside(false);

        }
    }

    // アイテム入手ダイアログのOKボタン
    View.OnClickListener resultDialogListener = new View.OnClickListener() {
        // Reached from the treasure dialog's OK, or directly from okListener for the areas it
        // leaves to this listener. Each area's controlled plus allied count is compared with a
        // fixed total: 10, 8, 1, 6, 10, 9, 8, 9 and 4 for areas 1 to 9. The test is equality, so
        // the conquest event fires only on the win that brings the sum exactly to that total.
        public void onClick(View v) {
            // 設定値読込み
            SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();

            int area = Integer.parseInt(countryMap.get("area").toString());
            int underControllCount = myojiBakumatsuUserData.getUnderControllCountry(area);
            int allianceCount = myojiBakumatsuUserData.getAllianceCountry(area);

            // Area 1 grants no office rank, only a history entry and the congratulation dialog.
            if (area == 1 && underControllCount + allianceCount == 10) {
                // 地域制圧時の処理
                new AlertDialog.Builder(new ContextThemeWrapper(AroundBattleActivity.this, R.style.MyDialogTheme)).setTitle("中国・四国")
                        .setMessage("おめでとうございます。中国・四国を制圧しました。")
                        .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                Intent i = new Intent(AroundBattleActivity.this,
                                        AroundActivity.class);
                                startActivity(i);
                                finish();
                            }
                        }).show().setCanceledOnTouchOutside(false);
                
                myojiBakumatsuUserData.insertVillageHistory("中国・四国を制圧しました","13");
                
                Intent intent = new Intent(AroundBattleActivity.this, AroundActivity.class);
                intent.putExtra("area", area);
                startActivity(intent);
                finish();

            } else if (area == 2 && underControllCount + allianceCount == 8) {
                // 地域制圧時の処理
                int rankId = prefs.getInt("officeRank", 0);
                // Ranks only rise. A stored rank below 65 is raised to 65 and committed; a higher
                // rank is kept, and its own name is looked up below. For example, a stored 100
                // stays 100.
                if (rankId < 65) {
                    editor.putInt("officeRank", 65);
                    editor.commit();
                    rankId = 65;
                }
                
                // The history row is written at once, not when OK is pressed.
                myojiBakumatsuUserData.insertVillageHistory("九州を制圧しました","13");
                
                // getByRank turns the rank id into the title used in the rank history, in the
                // village history and in the dialog text.
                String controllRankName = myojiBakumatsuData.getByRank(rankId);
                myojiBakumatsuUserData.insertOfficeRankHistory(controllRankName, rankId);

                myojiBakumatsuUserData.insertVillageHistory("「" +controllRankName + "」に任命されました！","13");
                
                // The dialog holds the screen until OK, and its listener then opens AroundActivity
                // for this area. area is effectively final, which lets the inner listener use it.
                new AlertDialog.Builder(new ContextThemeWrapper(AroundBattleActivity.this, R.style.MyDialogTheme)).setTitle("九州")
                        .setMessage("おめでとうございます。九州を制圧し、" + controllRankName + "に任命されました。")
                        .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                Intent i = new Intent(AroundBattleActivity.this,
                                        AroundActivity.class);
                                i.putExtra("area", area);
                                startActivity(i);
                                finish();
                            }
                        }).show().setCanceledOnTouchOutside(false);

            } else if (area == 3 && underControllCount + allianceCount == 1) {
                // 地域制圧時の処理
                int rankId = prefs.getInt("officeRank", 0);
                // Same floor rule with 155. The assignment and the commit come in a different
                // order than in area 2, but both paths end with rankId and the stored value equal
                // to the larger of the stored rank and 155.
                if (rankId < 155) {
                    rankId = 155;
                    editor.putInt("officeRank", 155);
                    editor.commit();
                }
                
                myojiBakumatsuUserData.insertVillageHistory("琉球を制圧しました","13");
                
                String controllRankName = myojiBakumatsuData.getByRank(rankId);
                myojiBakumatsuUserData.insertOfficeRankHistory(controllRankName, rankId);
                
                myojiBakumatsuUserData.insertVillageHistory("「" +controllRankName + "」に任命されました！","13");

                new AlertDialog.Builder(new ContextThemeWrapper(AroundBattleActivity.this, R.style.MyDialogTheme)).setTitle("琉球")
                        .setMessage("おめでとうございます。琉球を制圧し、" + controllRankName + "に任命されました。")
                        .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                Intent i = new Intent(AroundBattleActivity.this,
                                        AroundActivity.class);
                                i.putExtra("area", area);
                                startActivity(i);
                                finish();
                            }
                        }).show().setCanceledOnTouchOutside(false);

            } else if (area == 4 && underControllCount + allianceCount == 6) {
                // 地域制圧時の処理
                int rankId = prefs.getInt("officeRank", 0);
                // Same rule with a floor of 258 for area 4.
                if (rankId < 258) {
                    rankId = 258;
                    editor.putInt("officeRank", 258);
                    editor.commit();
                }
                
                myojiBakumatsuUserData.insertVillageHistory("近畿を制圧しました","13");
                
                String controllRankName = myojiBakumatsuData.getByRank(rankId);
                myojiBakumatsuUserData.insertOfficeRankHistory(controllRankName, rankId);
                
                myojiBakumatsuUserData.insertVillageHistory("「" +controllRankName + "」に任命されました！","13");
                
                new AlertDialog.Builder(new ContextThemeWrapper(AroundBattleActivity.this, R.style.MyDialogTheme)).setTitle("近畿")
                        .setMessage("おめでとうございます。近畿を制圧し、" + controllRankName + "に任命されました。")
                        .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                Intent i = new Intent(AroundBattleActivity.this,
                                        AroundActivity.class);
                                i.putExtra("area", area);
                                startActivity(i);
                                finish();
                            }
                        }).show().setCanceledOnTouchOutside(false);

            } else if (area == 5 && underControllCount + allianceCount == 10) {
                // 地域制圧時の処理
                int rankId = prefs.getInt("officeRank", 0);
                // Same rule with a floor of 284 for area 5.
                if (rankId < 284) {
                    rankId = 284;
                    editor.putInt("officeRank", 284);
                    editor.commit();
                }
                
                myojiBakumatsuUserData.insertVillageHistory("中部を制圧しました","13");
                
                String controllRankName = myojiBakumatsuData.getByRank(rankId);
                myojiBakumatsuUserData.insertOfficeRankHistory(controllRankName, rankId);
                
                myojiBakumatsuUserData.insertVillageHistory("「" +controllRankName + "」に任命されました！","13");

                new AlertDialog.Builder(new ContextThemeWrapper(AroundBattleActivity.this, R.style.MyDialogTheme)).setTitle("中部")
                        .setMessage("おめでとうございます。中部を制圧し、" + controllRankName + "に任命されました。")
                        .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                Intent i = new Intent(AroundBattleActivity.this,
                                        AroundActivity.class);
                                i.putExtra("area", area);
                                startActivity(i);
                                finish();
                            }
                        }).show().setCanceledOnTouchOutside(false);

            } else if (area == 6 && underControllCount + allianceCount == 9) {
                // 地域制圧時の処理
                int rankId = prefs.getInt("officeRank", 0);
                // Area 6 has a floor of 292, the highest region floor here. Only country 63,
                // handled in okListener, goes higher, to 302.
                if (rankId < 292) {
                    rankId = 292;
                    editor.putInt("officeRank", 292);
                    editor.commit();
                }
                
                myojiBakumatsuUserData.insertVillageHistory("関東を制圧しました","13");
                
                String controllRankName = myojiBakumatsuData.getByRank(rankId);
                myojiBakumatsuUserData.insertOfficeRankHistory(controllRankName, rankId);
                
                myojiBakumatsuUserData.insertVillageHistory("「" +controllRankName + "」に任命されました！","13");

                new AlertDialog.Builder(new ContextThemeWrapper(AroundBattleActivity.this, R.style.MyDialogTheme)).setTitle("関東")
                        .setMessage("おめでとうございます。関東を制圧し、" + controllRankName + "に任命されました。")
                        .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                Intent i = new Intent(AroundBattleActivity.this,
                                        AroundActivity.class);
                                i.putExtra("area", area);
                                startActivity(i);
                                finish();
                            }
                        }).show().setCanceledOnTouchOutside(false);

            } else if (area == 7 && underControllCount + allianceCount == 8) {
                // 地域制圧時の処理

                new AlertDialog.Builder(new ContextThemeWrapper(AroundBattleActivity.this, R.style.MyDialogTheme)).setTitle("東北・蝦夷")
                        .setMessage("おめでとうございます。東北・蝦夷を制圧しました。")
                        .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                
                                // For areas 7, 8 and 9 the history row is written only when OK is
                                // pressed, unlike areas 1 to 6, and no rank is granted.
                                myojiBakumatsuUserData.insertVillageHistory("東北・蝦夷を制圧しました","13");

                                // Completing area 7 leaves the map for UnityActivity and passes no
                                // area extra.
                                Intent intent = new Intent(AroundBattleActivity.this, UnityActivity.class);
                                startActivity(intent);
                                finish();
                            }
                        }).show().setCanceledOnTouchOutside(false);

            } else if (area == 8 && underControllCount + allianceCount == 9) {
                // 地域制圧時の処理

                new AlertDialog.Builder(new ContextThemeWrapper(AroundBattleActivity.this, R.style.MyDialogTheme)).setTitle("朝鮮")
                        .setMessage("おめでとうございます。朝鮮を制圧しました。")
                        .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                
                                myojiBakumatsuUserData.insertVillageHistory("朝鮮を制圧しました","13");

                                // Completing area 8 leads to UnityKoreaActivity.
                                Intent intent = new Intent(AroundBattleActivity.this, UnityKoreaActivity.class);
                                startActivity(intent);
                                finish();
                            }
                        }).show().setCanceledOnTouchOutside(false);

            } else if (area == 9 && underControllCount + allianceCount == 4) {
                // 地域制圧時の処理

                new AlertDialog.Builder(new ContextThemeWrapper(AroundBattleActivity.this, R.style.MyDialogTheme)).setTitle("台湾・清")
                        .setMessage("おめでとうございます。台湾・清を制圧しました。")
                        .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                
                                myojiBakumatsuUserData.insertVillageHistory("台湾・清を制圧しました","13");

                                // Completing area 9 ends on GameOverActivity.
                                Intent intent = new Intent(AroundBattleActivity.this, GameOverActivity.class);
                                startActivity(intent);
                                finish();
                            }
                        }).show().setCanceledOnTouchOutside(false);

            } else {
                // Every other case, including a region not yet complete or a count already past
                // its total, returns to the map for the same area.
                Intent intent = new Intent(AroundBattleActivity.this, AroundActivity.class);
                intent.putExtra("area", area);
                startActivity(intent);
                finish();
            }
        }
    };

    // ツイートボタン
    View.OnClickListener tweetListener = new View.OnClickListener() {
        // インテントを生成
        public void onClick(View v) {
            try {
                SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);

                StringBuilder tweetMessage = new StringBuilder();
                tweetMessage.append("【幕末村を作ろう】");
                tweetMessage.append(countryMap.get("country_name").toString() + "を制圧しました!!");
                tweetMessage.append(" https://play.google.com/store/apps/details?id=net.obdefen.myojiBakumatsu #幕末村");
                // The message is URL-encoded as UTF-8 so that the Japanese text and the # tag
                // survive as the text parameter. The checked encoding exception and a missing
                // handler for the intent both land in the catch, which only logs.
                Uri uri = Uri.parse("https://twitter.com/intent/tweet?text="
                        + URLEncoder.encode(tweetMessage.toString(), "utf-8"));

                Intent i = new Intent(Intent.ACTION_VIEW, uri);
                // NEW_TASK together with MULTIPLE_TASK opens the share page in a task of its own,
                // while this screen keeps showing the result panel.
                i.setFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);

                // インテントを実行してプロンプトを起動
                startActivity(i);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    
    // Facebookボタン
    View.OnClickListener facebookListener = new View.OnClickListener() {
        // インテントを生成
        public void onClick(View v) {
            try {
                SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);

                StringBuilder messageBuffer = new StringBuilder();
                messageBuffer.append("【幕末村を作ろう】");
                messageBuffer.append(countryMap.get("country_name").toString() + "を制圧しました!! ");
                messageBuffer.append("https://play.google.com/store/apps/details?id=net.obdefen.myojiBakumatsu ");
    
                // For the Facebook feed dialog the message goes into description, encoded the same
                // way. The link value is already percent-encoded in the literal.
                Uri uri = Uri.parse("https://www.facebook.com/dialog/feed" + "?"
                    + "app_id=YOUR_FACEBOOK_APP_ID" + "&"
                    + "display=popup" + "&"
                    + "description=" + URLEncoder.encode(messageBuffer.toString(), "utf-8") + "&"
                    + "link=https%3A%2F%2Fplay.google.com%2Fstore%2Fapps%2Fdetails%3Fid%3Dnet.obdefen.myojiBakumatsu" + "&"
                    + "redirect_uri=http://redirect.example");

                Intent i = new Intent(Intent.ACTION_VIEW, uri);
                i.setFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                // インテントを実行してプロンプトを起動
                startActivity(i);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    // LINEボタン
    View.OnClickListener lineListener = new View.OnClickListener() {
        // インテントを生成
        public void onClick(View v) {
            try {
                // LINEアクセス
                PackageManager pm = getPackageManager();
                try {
                    // getApplicationInfo throws NameNotFoundException when the LINE package is not
                    // installed, and the inner catch turns that into a notice dialog. The outer
                    // catch only logs other failures, such as the encoding call.
                    pm.getApplicationInfo("jp.naver.line.android", 0);

                    SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);

                    StringBuilder tweetMessage = new StringBuilder();
                    tweetMessage.append("【幕末村を作ろう】");
                    tweetMessage.append(countryMap.get("country_name").toString() + "を制圧しました!! ");
                    tweetMessage.append("https://play.google.com/store/apps/details?id=net.obdefen.myojiBakumatsu ");
                    Uri uri = Uri.parse("line://msg/text/" + URLEncoder.encode(tweetMessage.toString(), "utf-8"));

                    Intent i = new Intent(Intent.ACTION_VIEW, uri);
                    i.setFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                    // インテントを実行してプロンプトを起動
                    startActivity(i);
                } catch (PackageManager.NameNotFoundException e) {
                    // A null listener on the positive button only closes the notice; the result
                    // panel stays.
                    new AlertDialog.Builder(new ContextThemeWrapper(AroundBattleActivity.this, R.style.MyDialogTheme)).setTitle("").setMessage("LINEがインストールされていません")
                            .setPositiveButton("OK", null).show().setCanceledOnTouchOutside(false);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    // 勝利画面のOKボタン
    View.OnClickListener okListener = new View.OnClickListener() {
        // Handles OK on the win panel. A nonzero treasure_item_id grants that item and shows the
        // result dialog, whose OK leads to resultDialogListener. A value of 0 means no treasure,
        // and the region check runs here at once.
        public void onClick(View v) {
            // 設定値読込み
            SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();

            int item_id = Integer.parseInt(countryMap.get("treasure_item_id").toString());
            if (item_id != 0) {
                Map item_map = myojiBakumatsuData.getItem(item_id);
                // The item is saved before the dialog is built, so it is kept even if the dialog's
                // image fails to load.
                myojiBakumatsuUserData.insertItem(item_map);
                // ダイアログ生成
                Dialog resultDialog = new Dialog(new ContextThemeWrapper(AroundBattleActivity.this, R.style.MyDialogTheme));
                resultDialog.setContentView(R.layout.result_dialog);
                resultDialog.setTitle(null);
                resultDialog.setCancelable(false);
                resultDialog.setCanceledOnTouchOutside(false);

                ((TextView) resultDialog.findViewById(R.id.titleTextView)).setText(countryMap.get("country_name").toString() + "の"
                        + item_map.get("item_name").toString() + "を手に入れました！");

                // 達成アイテムの内容
                StringBuilder defaultMessage = new StringBuilder();
                ((TextView) resultDialog.findViewById(R.id.messageTextView)).setText(defaultMessage.toString());

                // 官職昇進処理
                int controll_country_id = Integer.parseInt(countryMap.get("country_id").toString());
                // Only country 63 raises the rank to 302, and only from a lower rank; the title
                // text is then replaced to mention the appointment. A rank already at or above 302
                // keeps the plain title and writes no rank history.
                if (controll_country_id == 63) {
                    int rankid = prefs.getInt("officeRank", 0);
                    if (rankid < 302) {
                        editor.putInt("officeRank", 302);
                        editor.commit();

                        String controllRankName = myojiBakumatsuData.getByRank(302);
                        myojiBakumatsuUserData.insertOfficeRankHistory(controllRankName, 302);
                        
                        myojiBakumatsuUserData.insertVillageHistory("「" +controllRankName + "」に任命されました！","13");

                        ((TextView) resultDialog.findViewById(R.id.titleTextView))
                                .setText(countryMap.get("country_name").toString() + "の" + item_map.get("item_name").toString()
                                        + "を手に入れ、台湾総統に任命されました！");

                    }
                }

                // Same kind-to-folder mapping as in onCreate. Any failure is swallowed, and the
                // dialog shows without an image.
                try {
                    InputStream imageStream;
                    String imageDir = "";
                    if (item_map.get("item_kind").toString().equals("1")) {
                        imageDir = "item/1/";
                    } else if (item_map.get("item_kind").toString().equals("2")
                            || item_map.get("item_kind").toString().equals("3")) {
                        imageDir = "item/2/";
                    } else if (item_map.get("item_kind").toString().equals("4")) {
                        imageDir = "item/4/";
                    } else if (item_map.get("item_kind").toString().equals("5")) {
                        imageDir = "item/5/";
                    }
                    imageStream = AroundBattleActivity.this.getResources().getAssets().open(imageDir + item_map.get("item_image").toString());
                    Bitmap b = BitmapFactory.decodeStream(imageStream);
                    SoftReference<Bitmap> b2 = new SoftReference<Bitmap>(b);
                    ImageView imageView = (ImageView) resultDialog.findViewById(R.id.imageView);
                    imageView.setImageBitmap(b2.get());
                    imageStream.close();
                    

                } catch (Exception e1) {
                    
                }
                (resultDialog.findViewById(R.id.okButton)).setOnClickListener(resultDialogListener);
                // The dialog cannot be cancelled by back or by touching outside, so its OK, which
                // runs resultDialogListener, is the only way forward.
                resultDialog.show();

                // 村の履歴にアイテム入手を記録
                myojiBakumatsuUserData.insertVillageHistory(item_map.get("item_name").toString() + "を手に入れました！","37");

            } else {
                // 地域制圧判定
                int area = Integer.parseInt(countryMap.get("area").toString());
                // These counts are read after the insertCountry call made on the win, so they
                // include the country just taken.
                int underControllCount = myojiBakumatsuUserData.getUnderControllCountry(area);
                int allianceCount = myojiBakumatsuUserData.getAllianceCountry(area);

                // This mirrors resultDialogListener for wins without a treasure. Here, areas 2 to
                // 5 go on to ChargeActivity instead of AroundActivity. Areas 8 and 9, and regions not
                // yet complete, are judged by resultDialogListener.
                if (area == 1 && underControllCount + allianceCount == 10) {
                    // 地域制圧時の処理
                    myojiBakumatsuUserData.insertVillageHistory("中国・四国を制圧しました","13");
                    // The history row is written before the dialog, and OK opens AroundActivity
                    // with no area extra.
                    new AlertDialog.Builder(new ContextThemeWrapper(AroundBattleActivity.this, R.style.MyDialogTheme)).setTitle("中国・四国")
                            .setMessage("おめでとうございます。中国・四国を制圧しました。")
                            .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    Intent i = new Intent(AroundBattleActivity.this,
                                            AroundActivity.class);
                                    startActivity(i);
                                    finish();
                                }
                            }).show().setCanceledOnTouchOutside(false);
                } else if (area == 2 && underControllCount + allianceCount == 8) {
                    // 地域制圧時の処理
                    int rankId = prefs.getInt("officeRank", 0);
                    if (rankId < 65) {
                        editor.putInt("officeRank", 65);
                        editor.commit();
                        rankId = 65;
                    }
                    
                    myojiBakumatsuUserData.insertVillageHistory("九州を制圧しました","13");
                    
                    String controllRankName = myojiBakumatsuData.getByRank(rankId);
                    myojiBakumatsuUserData.insertOfficeRankHistory(controllRankName, rankId);
                    
                    myojiBakumatsuUserData.insertVillageHistory("「" +controllRankName + "」に任命されました！","13");

                    new AlertDialog.Builder(new ContextThemeWrapper(AroundBattleActivity.this, R.style.MyDialogTheme)).setTitle("九州")
                            .setMessage("おめでとうございます。九州を制圧し、" + controllRankName + "に任命されました。")
                            .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    Intent i = new Intent(AroundBattleActivity.this,
                                            ChargeActivity.class);
                                    i.putExtra("area", area);
                                    startActivity(i);
                                    finish();
                                }
                            }).show().setCanceledOnTouchOutside(false);
                } else if (area == 3 && underControllCount + allianceCount == 1) {
                    // 地域制圧時の処理
                    int rankId = prefs.getInt("officeRank", 0);
                    if (rankId < 155) {
                        rankId = 155;
                        editor.putInt("officeRank", 155);
                        editor.commit();
                    }
                    
                    myojiBakumatsuUserData.insertVillageHistory("琉球を制圧しました","13");
                    
                    String controllRankName = myojiBakumatsuData.getByRank(rankId);
                    myojiBakumatsuUserData.insertOfficeRankHistory(controllRankName, rankId);

                    myojiBakumatsuUserData.insertVillageHistory("「" +controllRankName + "」に任命されました！","13");
                    
                    new AlertDialog.Builder(new ContextThemeWrapper(AroundBattleActivity.this, R.style.MyDialogTheme)).setTitle("琉球")
                            .setMessage("おめでとうございます。琉球を制圧し、" + controllRankName + "に任命されました。")
                            .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    Intent i = new Intent(AroundBattleActivity.this,
                                            ChargeActivity.class);
                                    i.putExtra("area", area);
                                    startActivity(i);
                                    finish();
                                }
                            }).show().setCanceledOnTouchOutside(false);
                } else if (area == 4 && underControllCount + allianceCount == 6) {
                    // 地域制圧時の処理
                    int rankId = prefs.getInt("officeRank", 0);
                    if (rankId < 258) {
                        rankId = 258;
                        editor.putInt("officeRank", 258);
                        editor.commit();
                    }
                    
                    myojiBakumatsuUserData.insertVillageHistory("近畿を制圧しました","13");
                    
                    String controllRankName = myojiBakumatsuData.getByRank(rankId);
                    myojiBakumatsuUserData.insertOfficeRankHistory(controllRankName, rankId);

                    myojiBakumatsuUserData.insertVillageHistory("「" +controllRankName + "」に任命されました！","13");
                    
                    new AlertDialog.Builder(new ContextThemeWrapper(AroundBattleActivity.this, R.style.MyDialogTheme)).setTitle("近畿")
                            .setMessage("おめでとうございます。近畿を制圧し、" + controllRankName + "に任命されました。")
                            .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    Intent i = new Intent(AroundBattleActivity.this,
                                            ChargeActivity.class);
                                    i.putExtra("area", area);
                                    startActivity(i);
                                    finish();
                                }
                            }).show().setCanceledOnTouchOutside(false);
                } else if (area == 5 && underControllCount + allianceCount == 10) {
                    // 地域制圧時の処理
                    int rankId = prefs.getInt("officeRank", 0);
                    if (rankId < 284) {
                        rankId = 284;
                        editor.putInt("officeRank", 284);
                        editor.commit();
                    }

                    myojiBakumatsuUserData.insertVillageHistory("中部を制圧しました","13");
                    
                    String controllRankName = myojiBakumatsuData.getByRank(rankId);
                    myojiBakumatsuUserData.insertOfficeRankHistory(controllRankName, rankId);

                    myojiBakumatsuUserData.insertVillageHistory("「" +controllRankName + "」に任命されました！","13");
                    
                    new AlertDialog.Builder(new ContextThemeWrapper(AroundBattleActivity.this, R.style.MyDialogTheme)).setTitle("中部")
                            .setMessage("おめでとうございます。中部を制圧し、" + controllRankName + "に任命されました。")
                            .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    Intent i = new Intent(AroundBattleActivity.this,
                                            ChargeActivity.class);
                                    i.putExtra("area", area);
                                    startActivity(i);
                                    finish();
                                }
                            }).show().setCanceledOnTouchOutside(false);
                } else if (area == 6 && underControllCount + allianceCount == 9) {
                    // 地域制圧時の処理
                    int rankId = prefs.getInt("officeRank", 0);
                    if (rankId < 292) {
                        rankId = 292;
                        editor.putInt("officeRank", 292);
                        editor.commit();
                    }

                    myojiBakumatsuUserData.insertVillageHistory("関東を制圧しました","13");
                    
                    String controllRankName = myojiBakumatsuData.getByRank(rankId);
                    myojiBakumatsuUserData.insertOfficeRankHistory(controllRankName, rankId);

                    myojiBakumatsuUserData.insertVillageHistory("「" +controllRankName + "」に任命されました！","13");
                    
                    new AlertDialog.Builder(new ContextThemeWrapper(AroundBattleActivity.this, R.style.MyDialogTheme)).setTitle("関東")
                            .setMessage("おめでとうございます。関東を制圧し、" + controllRankName + "に任命されました。")
                            .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    // Area 6 returns to AroundActivity here, as it does in
                                    // resultDialogListener.
                                    Intent i = new Intent(AroundBattleActivity.this,
                                            AroundActivity.class);
                                    i.putExtra("area", area);
                                    startActivity(i);
                                    finish();
                                }
                            }).show().setCanceledOnTouchOutside(false);
                } else if (area == 7 && underControllCount + allianceCount == 8) {
                    // 地域制圧時の処理

                    new AlertDialog.Builder(new ContextThemeWrapper(AroundBattleActivity.this, R.style.MyDialogTheme)).setTitle("東北・蝦夷")
                            .setMessage("おめでとうございます。東北・蝦夷を制圧しました。")
                            .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    
                                    myojiBakumatsuUserData.insertVillageHistory("東北・蝦夷を制圧しました","13");
                                    
                                    Intent intent = new Intent(AroundBattleActivity.this, UnityActivity.class);
                                    startActivity(intent);
                                    finish();
                                }
                            }).show().setCanceledOnTouchOutside(false);

                } else {
                    // 朝鮮・台湾・清(と未制圧の地域)は宝物入手後と同じ判定へ
                    resultDialogListener.onClick(v);
                }
            }
        }
    };

    // 装備中アイテム一覧表示
    View.OnClickListener itemListener = new View.OnClickListener() {
        public void onClick(View v) {
            // The list is fetched again on every tap, so it shows the equipment as it is now. The
            // dialog and its rows reuse the ine history layouts, with this adapter supplying the
            // content.
            final List fitItemList = myojiBakumatsuUserData.getFitItems();
            final Dialog itemDialog = new Dialog(new ContextThemeWrapper(AroundBattleActivity.this, R.style.MyDialogTheme));
            itemDialog.setContentView(R.layout.ine_history_dialog);
            itemDialog.setTitle("装備中アイテム");
            ListView listView = (ListView) itemDialog.findViewById(R.id.listView);
            final LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            listView.setAdapter(new BaseAdapter() {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    // Each call inflates a new row and ignores convertView.
                    View rowView = inflater.inflate(R.layout.ine_history_list, null);
                    ImageView imageView = (ImageView) rowView.findViewById(R.id.imageView);
                    TextView nameTextView = (TextView) rowView.findViewById(R.id.nameTextView);
                    TextView descriptionTextView = (TextView) rowView.findViewById(R.id.descriptionTextView);
                    Map itemMap = (Map) fitItemList.get(position);
                    try {
                        // アイテム画像取得
                        String imageDir = "";
                        if (itemMap.get("item_kind").toString().equals("1")) {
                            imageDir = "item/1/";
                        } else if (itemMap.get("item_kind").toString().equals("2")
                                || itemMap.get("item_kind").toString().equals("3")) {
                            imageDir = "item/2/";
                        } else if (itemMap.get("item_kind").toString().equals("4")) {
                            imageDir = "item/4/";
                        } else if (itemMap.get("item_kind").toString().equals("5")) {
                            imageDir = "item/5/";
                        }
                        InputStream is = AroundBattleActivity.this.getResources().getAssets()
                                .open(imageDir + itemMap.get("item_image").toString());
                        Bitmap b = BitmapFactory.decodeStream(is);
                        imageView.setImageBitmap(new SoftReference<Bitmap>(b).get());
                        is.close();
                    } catch (Exception e) {
                    }
                    // A failed image leaves the row's ImageView as inflated; the name and the text
                    // are still filled in.
                    NumberFormat numberFormat = NumberFormat.getNumberInstance();
                    // item_count is parsed and then formatted with the default locale's grouping,
                    // so 1234 shows as "1,234" in an English locale.
                    nameTextView.setText(itemMap.get("item_name").toString() + " x"
                            + numberFormat.format(Integer.parseInt(itemMap.get("item_count").toString())));
                    descriptionTextView.setText(itemMap.get("item_text").toString());
                    return rowView;
                }

                @Override
                public Object getItem(int position) {
                    return fitItemList.get(position);
                }

                @Override
                public int getCount() {
                    return fitItemList.size();
                }

                @Override
                public long getItemId(int position) {
                    // The position serves as the item id, and it changes if the list order
                    // changes.
                    return position;
                }
            });
            // OK only dismisses the dialog; the battle screen is left as it was.
            itemDialog.findViewById(R.id.okButton).setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    itemDialog.dismiss();
                }
            });
            itemDialog.show();
        }
    };

    // 開始ボタン
    View.OnClickListener startListener = new View.OnClickListener() {
        // Runs once per battle, because the button hides itself below and cannot be pressed again
        // to start a second timer.
        public void onClick(View v) {

            SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);

            // テキスト非表示
            TextView titleTextView = (TextView) findViewById(R.id.titleTextView);
            titleTextView.setVisibility(View.INVISIBLE);

            TextView enemyTextView = (TextView) findViewById(R.id.enemyTextView);
            enemyTextView.setVisibility(View.INVISIBLE);

            FrameLayout villageFrameLayout = (FrameLayout) findViewById(R.id.villageFrameLayout);
            villageFrameLayout.setVisibility(View.INVISIBLE);

            Button startButton = (Button) findViewById(R.id.startButton);
            startButton.setVisibility(View.INVISIBLE);

            // ゲージ表示
            enemyGaugeView = new View(AroundBattleActivity.this);
            // The enemy gauge is red, 200 dp wide and placed at 60,60 dp. battle() rebuilds its
            // LayoutParams with the same margins when it shrinks.
            enemyGaugeView.setBackgroundColor(0xffff0000);
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams((int) (200 * scaledDensity),
                    (int) (20 * scaledDensity));
            layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
            layoutParams.setMargins((int) (60 * scaledDensity), (int) (60 * scaledDensity), 0, 0);
            enemyGaugeView.setLayoutParams(layoutParams);

            villageGaugeView = new View(AroundBattleActivity.this);
            // The village gauge is blue and the same 200 dp wide, at 60,400 dp, so both sides
            // start with equal strength in pixels.
            villageGaugeView.setBackgroundColor(0xff0000ff);
            layoutParams = new FrameLayout.LayoutParams((int) (200 * scaledDensity),
                    (int) (20 * scaledDensity));
            layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
            layoutParams.setMargins((int) (60 * scaledDensity), (int) (400 * scaledDensity), 0, 0);
            villageGaugeView.setLayoutParams(layoutParams);

            FrameLayout frameLayout = (FrameLayout) findViewById(R.id.frameLayout);
            frameLayout.addView(enemyGaugeView);
            frameLayout.addView(villageGaugeView);

            // 領／藩名表示
            TextView enemyaAreaTextView = new TextView(AroundBattleActivity.this);
            layoutParams = new FrameLayout.LayoutParams((int) (260 * scaledDensity), (int) (20 * scaledDensity));
            layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
            layoutParams.setMargins((int) (30 * scaledDensity), (int) (20 * scaledDensity), 0, 0);
            enemyaAreaTextView.setLayoutParams(layoutParams);
            enemyaAreaTextView.setText("敵:" + countryMap.get("country_name"));
            frameLayout.addView(enemyaAreaTextView);

            // 「戦闘力」表示
            TextView enemyPowerTextView = new TextView(AroundBattleActivity.this);
            layoutParams = new FrameLayout.LayoutParams((int) (80 * scaledDensity), (int) (20 * scaledDensity));
            layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
            layoutParams.setMargins((int) (60 * scaledDensity), (int) (40 * scaledDensity), 0, 0);
            enemyPowerTextView.setLayoutParams(layoutParams);
            enemyPowerTextView.setText("戦闘力");
            frameLayout.addView(enemyPowerTextView);

            // 残りゲージ表示
            TextView enemyNowTextView = new TextView(AroundBattleActivity.this);
            layoutParams = new FrameLayout.LayoutParams((int) (30 * scaledDensity), (int) (20 * scaledDensity));
            layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
            layoutParams.setMargins((int) (30 * scaledDensity), (int) (60 * scaledDensity), 0, 0);
            enemyNowTextView.setLayoutParams(layoutParams);
            // The 0% and 100% labels are fixed text that battle() never updates.
            enemyNowTextView.setText("0%");
            frameLayout.addView(enemyNowTextView);

            // 最大ゲージ表示
            TextView enemyMaxTextView = new TextView(AroundBattleActivity.this);
            layoutParams = new FrameLayout.LayoutParams((int) (50 * scaledDensity), (int) (20 * scaledDensity));
            layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
            layoutParams.setMargins((int) (270 * scaledDensity), (int) (60 * scaledDensity), 0, 0);
            enemyMaxTextView.setLayoutParams(layoutParams);
            enemyMaxTextView.setText("100%");
            frameLayout.addView(enemyMaxTextView);

            // 家名表示
            TextView villageTextView = new TextView(AroundBattleActivity.this);
            layoutParams = new FrameLayout.LayoutParams((int) (260 * scaledDensity), (int) (20 * scaledDensity));
            layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
            layoutParams.setMargins((int) (30 * scaledDensity), (int) (360 * scaledDensity), 0, 0);
            villageTextView.setLayoutParams(layoutParams);
            villageTextView.setText(prefs.getString("myoji", "") + "家");
            frameLayout.addView(villageTextView);

            // 家の「戦闘力」表示
            TextView villagePowerTextView = new TextView(AroundBattleActivity.this);
            layoutParams = new FrameLayout.LayoutParams((int) (80 * scaledDensity), (int) (20 * scaledDensity));
            layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
            layoutParams.setMargins((int) (60 * scaledDensity), (int) (380 * scaledDensity), 0, 0);
            villagePowerTextView.setLayoutParams(layoutParams);
            villagePowerTextView.setText("戦闘力");
            frameLayout.addView(villagePowerTextView);

            // 家の残りゲージ表示
            TextView villageNowTextView = new TextView(AroundBattleActivity.this);
            layoutParams = new FrameLayout.LayoutParams((int) (30 * scaledDensity), (int) (20 * scaledDensity));
            layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
            layoutParams.setMargins((int) (30 * scaledDensity), (int) (400 * scaledDensity), 0, 0);
            villageNowTextView.setLayoutParams(layoutParams);
            villageNowTextView.setText("0%");
            frameLayout.addView(villageNowTextView);

            // 家の最大ゲージ表示
            TextView villageMaxTextView = new TextView(AroundBattleActivity.this);
            layoutParams = new FrameLayout.LayoutParams((int) (50 * scaledDensity), (int) (20 * scaledDensity));
            layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
            layoutParams.setMargins((int) (270 * scaledDensity), (int) (400 * scaledDensity), 0, 0);
            villageMaxTextView.setLayoutParams(layoutParams);
            villageMaxTextView.setText("100%");
            frameLayout.addView(villageMaxTextView);

            // 「攻撃」背景表示
            attackTextView = new TextView(AroundBattleActivity.this);
            layoutParams = new FrameLayout.LayoutParams((int) (240 * scaledDensity), (int) (60 * scaledDensity));
            layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
            layoutParams.setMargins((int) (40 * scaledDensity), (int) (280 * scaledDensity), 0, 0);
            attackTextView.setLayoutParams(layoutParams);
            // The banner is kept in a field because battle() rewrites its text on every turn.
            attackTextView.setBackgroundResource(R.drawable.attack_back);

            frameLayout.addView(attackTextView);

            timerTask = new MyTimerTask();
            // Timer(true) makes a daemon timer. The first tick comes 1 s after the tap and the
            // rest every 1.5 s, until a win, a loss or onDestroy cancels it.
            mTimer = new Timer(true);
            mTimer.schedule(timerTask, 1000, 1500);

        }
    };

    /**
     * Runs on the Timer thread and does no work there itself. It posts battle() to mHandler, so
     * every view change happens on the main thread.
     */
    class MyTimerTask extends TimerTask {

        @Override
        public void run() {

            mHandler.post(new Runnable() {
                public void run() {
                    battle();
                }
            });
        }
    }

    // バックキー無効化
    @Override
    public void onBackPressed() {        
    }
    
}
