/*
 * Runs a kabuki performance scene in the village game. onCreate picks a troupe among the owned
 * kabuki buildings, shows its picture and line, records the satisfaction baseline and logs used
 * items for each kabuki building. The next button drives a two-step flow tracked by scene. The
 * first click compares satisfaction before and after, may raise the satisfaction level and grant a
 * random item, and reveals share buttons; the second click returns to VillageActivity. Scene and
 * the baseline are saved in the instance state, and the three share listeners all build the same
 * announcement from the stored village surname.
 */
package net.obdefen.myojiBakumatsu;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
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

public class KabukiActivity extends TemplateGameMainActivity {
    MyojiBakumatsuData myojiBakumatsuData;
    SQLiteDatabase myojiBakumatsuDataDb;
    MyojiBakumatsuUserData myojiBakumatsuUserData;
    SQLiteDatabase myojiBakumatsuUserDataDb;
    String name;

    /**
     * Step of the next-button flow: 1 means the result has not been shown yet, and any later value
     * makes the button leave for the village.
     */
    int scene = 1;
    /**
     * Building plus item satisfaction as it stood before this performance's used items were
     * logged; it is compared with the new total to detect a level change.
     */
    int satisfaction = 0;

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.kabuki );

        Button nextButton = ( Button )findViewById( R.id.nextButton );
        nextButton.setOnClickListener( nextListener );

        // Restoring scene means that after recreation following the first click, the next click
        // leaves instead of showing the result and granting rewards again.
        scene = savedInstanceState == null ? 1 : savedInstanceState.getInt( "scene", 1 );

        myojiBakumatsuData = MyojiBakumatsuData.getInstance( this, getResources().getAssets() );
        myojiBakumatsuDataDb = myojiBakumatsuData.getReadableDatabase();

        myojiBakumatsuUserData = MyojiBakumatsuUserData.getInstance( this, getResources().getAssets() );
        myojiBakumatsuUserDataDb = myojiBakumatsuUserData.getReadableDatabase();

        getSharedPreferences( getText( R.string.prefs_name ).toString(), Context.MODE_PRIVATE );
        TextView commentsTextView = ( TextView )findViewById( R.id.commentsTextView );
        ImageView imageView = ( ImageView )findViewById( R.id.imageView );

        // r ends as the chosen index from 0 to 3; it also selects the drawable and the building id
        // 413 + r.
        int r;

        // pick a random kabuki troupe among the owned kabuki buildings (413-416)
        do {
            // Math.random() is below 1.0, so r is 0 to 3. The loop keeps redrawing until the
            // matching building is owned, so it only ends when at least one of the four is owned.
            r = ( int )( Math.random() * 4.0d );

            if ( r == 0 ) {
                name = "市川團十郎";
            }
            else if ( r == 1 ) {
                name = "中村勘三郎";
            }
            else if ( r == 2 ) {
                name = "坂東三津五郎";
            }
            else if ( r == 3 ) {
                name = "松本幸四郎";
            }
        } while ( !myojiBakumatsuUserData.isOwnedBuilding( 413 + r ) );

        // The drawable is found by name at runtime, so resources named kabuki1 to kabuki4 must
        // exist for the four indexes.
        int id = getResources().getIdentifier( "kabuki" + ( r + 1 ), "drawable", getPackageName() );
        imageView.setImageResource( id );

        commentsTextView.setText( "これがかの有名な" + name + "の歌舞伎か！" );
    
        // satisfaction starts at 0, so this sets it to the current total, taken before the used
        // items below are inserted.
        satisfaction += myojiBakumatsuUserData.getSatisfactionBuildings() + myojiBakumatsuUserData.getSatisfactionItem();
        if ( savedInstanceState != null ) {
            // After recreation the saved baseline replaces the fresh total, so the comparison
            // still measures from before the first creation logged its items.
            satisfaction = savedInstanceState.getInt( "satisfaction", satisfaction );
        }

        Map item;
        // Runs only on a fresh start, so recreation does not log items twice. It inserts one used
        // copy of item 611 per building counted across ids 413 to 416; owning two of one and one
        // of another inserts three records.
        if ( savedInstanceState == null )
        for ( int i = 0; i < myojiBakumatsuUserData.getBuildingCount( 413 ) + myojiBakumatsuUserData.getBuildingCount( 414 ) + myojiBakumatsuUserData.getBuildingCount( 415 ) + myojiBakumatsuUserData.getBuildingCount( 416 ); i++ ) {
            item = myojiBakumatsuData.getItem( 611 );

            myojiBakumatsuUserData.insertUsedItem( item );
        }
    }

    @Override
    protected void onSaveInstanceState( Bundle outState ) {
        super.onSaveInstanceState( outState );
        outState.putInt( "scene", scene );
        outState.putInt( "satisfaction", satisfaction );
    }

    View.OnClickListener nextListener = new View.OnClickListener() {
        public void onClick( View v ) {
            final Button nextButton = ( Button )findViewById( R.id.nextButton );
            Intent intent;

            // First click: shows the result, reveals and wires the share table, logs the
            // performance to village history, then checks for a satisfaction level change.
            if ( scene == 1 ) {
                TextView commentsTextView = ( TextView )findViewById( R.id.commentsTextView );
                commentsTextView.setText( "歌舞伎により、村人の満足度が上がりました" );

                nextButton.setText( "OK" );

                TableLayout tableLayout = ( TableLayout )findViewById( R.id.tableLayout );
                tableLayout.setVisibility( View.VISIBLE );

                Button twitterButton = ( Button )findViewById( R.id.twitterButton );
                twitterButton.setOnClickListener( tweetListener );

                Button facebookButton = ( Button )findViewById( R.id.facebookButton );
                facebookButton.setOnClickListener( facebookListener );

                Button lineButton = ( Button )findViewById( R.id.lineButton );
                lineButton.setOnClickListener( lineListener );

                myojiBakumatsuUserData.insertVillageHistory( "村で" + name + "の歌舞伎が開かれました", "15" );

                SharedPreferences prefs = getSharedPreferences( getText( R.string.prefs_name ).toString(), Context.MODE_PRIVATE );
                SharedPreferences.Editor e = prefs.edit();

                // Recomputed after onCreate logged the used items, so its difference from the
                // baseline reflects this performance.
                int satisfactionAfter = myojiBakumatsuUserData.getSatisfactionBuildings() + myojiBakumatsuUserData.getSatisfactionItem();

                // A level is each full hundred of satisfaction, by integer division. For example,
                // a baseline of 290 is level 2 and a new total of 310 is level 3, so the branch
                // below runs.
                int beforeLevel = KabukiActivity.this.satisfaction / 100;
                int afterLevel = satisfactionAfter / 100;

                if ( beforeLevel != afterLevel ) {
                    Map item = null;

                    // every third level gives a random item as reward
                    if ( afterLevel % 3 == 0 && afterLevel > prefs.getInt( "satisfactionLevel", 0 ) ) {
                        // The reward id is 569 plus a value from 0 to 34, so 569 through 603.
                        int itemId = 569 + ( int )( Math.random() * 35.0d );
                        item = myojiBakumatsuData.getItem( itemId );
                        myojiBakumatsuUserData.insertItem( item );

                        final Dialog dialog = new Dialog( new ContextThemeWrapper( KabukiActivity.this, R.style.MyDialogTheme ) );
                        dialog.setContentView( R.layout.result_dialog );
                        dialog.setTitle( "満足度" );

                        TextView titleTextView = ( TextView )dialog.findViewById( R.id.titleTextView );
                        titleTextView.setText( "" );
            
                        TextView messageTextView = ( TextView )dialog.findViewById( R.id.messageTextView );
                        messageTextView.setText( "村人の満足度レベルが" + afterLevel + "に上がり、" + item.get( "item_name" ) + "を手に入れました！" );

                        try {
                            // Item kind picks the asset subfolder, with kinds 2 and 3 sharing one.
                            // Any other kind leaves the folder empty, so the image is looked up at
                            // the asset root.
                            String folder = "";

                            if ( item.get( "item_kind" ).toString().equals( "1" ) ) {
                                folder = "item/1/";
                            }
                            else if ( item.get( "item_kind" ).toString().equals( "2" ) || item.get( "item_kind" ).toString().equals( "3" ) ) {
                                folder = "item/2/";
                            }
                            else if ( item.get( "item_kind" ).toString().equals( "4" ) ) {
                                folder = "item/4/";
                            }
                            else if ( item.get( "item_kind" ).toString().equals( "5" ) ) {
                                folder = "item/5/";
                            }
                            // A failure opening or decoding the image is swallowed, and the dialog
                            // is still shown without a picture.
                            InputStream open = getResources().getAssets().open( folder + item.get( "item_image" ).toString() );
                            Bitmap bmp = BitmapFactory.decodeStream( open );
                            bmp = ( Bitmap )new SoftReference( bmp ).get();
                            ImageView imageView = ( ImageView )dialog.findViewById( R.id.imageView );
                            imageView.setImageBitmap( bmp );

                            open.close();
                        }
                        catch ( Exception ex ) {}
                    
                        View okButton = dialog.findViewById( R.id.okButton );
                        okButton.setOnClickListener(
                            new android.view.View.OnClickListener() {
                                public void onClick( View v ) {
                                    dialog.dismiss();
                                }
                            }
                        );
                        dialog.show();

                        // Storing the new level stops that same level from rewarding again on a
                        // later performance.
                        e.putInt( "satisfactionLevel", afterLevel );
                        e.commit();

                        myojiBakumatsuUserData.insertVillageHistory( "村人の満足度レベルが" + afterLevel + "に上がり、" + item.get( "item_name" ) + "を手に入れました！", "20" );
                    }
                    else {
                        new AlertDialog.Builder( new ContextThemeWrapper( KabukiActivity.this, R.style.MyDialogTheme ) )
                            .setTitle( "満足度" )
                            .setMessage( "村人の満足度レベルが" + afterLevel + "に上がりました！" )
                            .setNegativeButton( "OK", null )
                            .show()
                            .setCanceledOnTouchOutside( false );

                        // The level is stored in this branch as well, so the reward check compares
                        // against the last level announced.
                        e.putInt( "satisfactionLevel", afterLevel );
                        e.commit();

                        myojiBakumatsuUserData.insertVillageHistory( "村人の満足度レベルが" + afterLevel + "に上がりました！", "20" );
                    }
                }
            }
            else {
                // Second click: opens the village screen and finishes this activity, so back
                // navigation does not return to the performance.
                intent = new Intent( KabukiActivity.this, VillageActivity.class );
                startActivity( intent );
        
                finish();
            }

            // Incremented after either branch, so the first click moves scene to 2 and the next
            // click leaves.
            scene++;
        }
    };

    View.OnClickListener tweetListener = new View.OnClickListener() {
        public void onClick( View v ) {
            try {
                SharedPreferences prefs = getSharedPreferences( getText( R.string.prefs_name ).toString(), Context.MODE_PRIVATE );
                // The village surname falls back to an empty string. The text is URL-encoded as
                // UTF-8 so the Japanese characters survive as a query parameter.
                String message = "【幕末村を作ろう】" + prefs.getString( "myoji", "" ) + "村で歌舞伎が開かれました https://play.google.com/store/apps/details?id=net.obdefen.myojiBakumatsu #幕末村";
                message = "https://twitter.com/intent/tweet?text=" + URLEncoder.encode( message, "utf-8" );
                Intent intent = new Intent( Intent.ACTION_VIEW, Uri.parse( message ) );
                // NEW_TASK with MULTIPLE_TASK opens the viewing app in a separate task. Any
                // failure, such as no app able to open the URL, is only printed.
                intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK );
                startActivity( intent );
            }
            catch ( Exception ex ) {
                ex.printStackTrace();
            }
        }
    };
    
    View.OnClickListener facebookListener = new View.OnClickListener() {
        public void onClick( View v ) {
            try {
                SharedPreferences prefs = getSharedPreferences( getText( R.string.prefs_name ).toString(), Context.MODE_PRIVATE );
                // Same announcement without the hashtag, sent as the description parameter; the
                // link parameter after it is already percent-encoded by hand.
                String message = "【幕末村を作ろう】" + prefs.getString( "myoji", "" ) + "村で歌舞伎が開かれました https://play.google.com/store/apps/details?id=net.obdefen.myojiBakumatsu ";
                message = "https://www.facebook.com/dialog/feed?app_id=YOUR_FACEBOOK_APP_ID&display=popup&description=" + URLEncoder.encode( message, "utf-8" ) + "&link=https%3A%2F%2Fplay.google.com%2Fstore%2Fapps%2Fdetails%3Fid%3Dnet.obdefen.myojiBakumatsu&redirect_uri=http://village-game.example";
                Intent intent = new Intent( Intent.ACTION_VIEW, Uri.parse( message ) );
                intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK );
                startActivity( intent );
            }
            catch ( Exception ex ) {
                ex.printStackTrace();
            }
        }
    };
    
    View.OnClickListener lineListener = new View.OnClickListener() {
        public void onClick( View v ) {
            try {
                PackageManager pm = getPackageManager();

                try {
                    // throws if LINE is not installed
                    pm.getApplicationInfo( "jp.naver.line.android", 0 );

                    SharedPreferences prefs = getSharedPreferences( getText( R.string.prefs_name ).toString(), Context.MODE_PRIVATE );
                    String message = "【幕末村を作ろう】" + prefs.getString( "myoji", "" ) + "村で歌舞伎が開かれました https://play.google.com/store/apps/details?id=net.obdefen.myojiBakumatsu ";
                    Uri uri = Uri.parse( "line://msg/text/" + URLEncoder.encode( message, "utf-8" ) );
                    Intent intent = new Intent( Intent.ACTION_VIEW, uri );
                    intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK );
                    startActivity( intent );
                }
                catch ( PackageManager.NameNotFoundException ex ) {
                    // Only the missing-package case shows this dialog. Other failures, including
                    // encoding or launch errors, fall through to the outer catch and are printed.
                    new AlertDialog.Builder( new ContextThemeWrapper( KabukiActivity.this, R.style.MyDialogTheme ) )
                        .setTitle( "" )
                        .setMessage( "LINEがインストールされていません" )
                        .setPositiveButton( "OK", null )
                        .show()
                        .setCanceledOnTouchOutside( false );
                }
            }
            catch ( Exception ex ) {
                ex.printStackTrace();
            }
        }
    };
    
    /**
     * Both lifecycle overrides only delegate to the superclass.
     */
    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop () {
        super.onStop();
    }
}
