/*
 * Announces the spouse chosen earlier by reading stored preferences: it maps the spouseKind code
 * to a label, shows it with the stored surname, and swaps in a female portrait when sex is "0".
 * The next button moves to GameStart2Activity and finishes this screen, while the back key does
 * nothing.
 */
package net.obdefen.myojiBakumatsu;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * 「ゲーム開始」画面
 */
public class GameStartActivity extends TemplateActivity {
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.game_start);
        
        SharedPreferences prefs = getSharedPreferences(this.getText(R.string.prefs_name).toString(), MODE_PRIVATE);
        // This default label covers every code other than "1" and "2", including a missing key,
        // which reads as an empty string.
        String spouseKind = "頭脳系";
        if (prefs.getString("spouseKind","").equals("1")) {
        	spouseKind = "働き者系";
        } else if (prefs.getString("spouseKind","").equals("2")) {
        	spouseKind = "子沢山系";
        }
        
        TextView messageTextView = (TextView)this.findViewById(R.id.messageTextView);
        messageTextView.setText(prefs.getString("myoji","") + "さんは\n" + spouseKind + "の伴侶を得ました！");
        
        // Any other value, or a missing key, keeps the image defined in the layout.
        if (prefs.getString("sex","").equals("0")) {
        	ImageView imageView = (ImageView)this.findViewById(R.id.imageView);
        	imageView.setImageResource(R.drawable.woman100);
        }
        

        //「次へ進む」ボタン
        Button nextButton = (Button)this.findViewById(R.id.nextButton);
        nextButton.setOnClickListener(nextListener);

	}


	@Override
	protected void onResume() {
		super.onResume();

		BgmManager.newIntance(this).playSound(R.raw.hirogaru_kaze);
	}

	@Override
	protected void onPause() {
		super.onPause();
		BgmManager.newIntance(this).setMode(BgmManager.BgmManagerState.STOP_REQUESTED);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onStart() {
	    super.onStart();
	}

	@Override
	public void onStop() {
	    super.onStop();
	    if(BgmManager.newIntance(this).getMode() == BgmManager.BgmManagerState.STOP_REQUESTED) {
	    	BgmManager.newIntance(this).playSound(-1);
	    }
	}

	/**
	 * Not calling super disables the back key on this screen.
	 */
	@Override
	public void onBackPressed() {
	}

	
	/** 「次へ進む」ボタン */
    View.OnClickListener nextListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(GameStartActivity.this, GameStart2Activity.class);
    		startActivity(intent);
    		// finish drops this screen from the back stack, so it cannot be returned to.
    		finish();
		}
	};

	

}
