/*
 * Base for in-game screens. Subclasses wire its six footer listeners; each one opens a screen and
 * finishes the current one. pointRecordsInsert writes a spending row through the user data helper.
 * The lifecycle drives BgmManager: onResume plays the village track, onPause marks a stop request,
 * and onStop stops playback only if that request is still the current mode.
 */
package net.obdefen.myojiBakumatsu;

import android.content.Intent;
import android.view.View;

/**
 * ゲーム本編の画面の基底。フッターメニューの遷移、稲の使用記録、BGM(村の曲)を受け持つ。
 * フッターのボタンへの登録は各画面が行う。
 */
public class TemplateGameMainActivity extends TemplateActivity {

	// イベント表示中(タイマーのイベントを待たせる)
	protected boolean isEvent = false;

	// トップ画面(村)へ
	View.OnClickListener menuMainListener = new View.OnClickListener() {
		public void onClick(View v) {
			startMenu(VillageActivity.class);
		}
	};

	// 村画面へ
	View.OnClickListener menuVillageListener = new View.OnClickListener() {
		public void onClick(View v) {
			startMenu(VillageDetailActivity.class);
		}
	};

	// ランキング画面へ
	View.OnClickListener menuRankingListener = new View.OnClickListener() {
		public void onClick(View v) {
			startMenu(RankingListActivity.class);
		}
	};

	// チャージ画面へ
	View.OnClickListener menuChargeListener = new View.OnClickListener() {
		public void onClick(View v) {
			startMenu(ChargeActivity.class);
		}
	};

	// 使い方画面へ
	View.OnClickListener menuHowToUseListener = new View.OnClickListener() {
		public void onClick(View v) {
			startMenu(HowToUseActivity.class);
		}
	};

	// 掲示板画面へ
	View.OnClickListener menuBbsListener = new View.OnClickListener() {
		public void onClick(View v) {
			startMenu(ThreadViewActivity.class);
		}
	};

	/**
	 * finish after startActivity means Back from the new screen does not come back to this one.
	 */
	private void startMenu(Class<?> cls) {
		Intent i = new Intent(this, cls);
		startActivity(i);
		finish();
	}

	/**
	 * 稲の使用記録。ineUseHistory に名前なしの行として残す(財政記録の一覧には出ない)。
	 * item_kind 欄にアイテムIDを入れる。
	 */
	protected void pointRecordsInsert(int inePoints, int ine, String kind, int itemId) {
		// Argument order matters: kind, a null name, the item id as text, another null, then ine
		// before inePoints, which is the reverse of this method's parameter order.
		MyojiBakumatsuUserData.getInstance(this, getResources().getAssets())
				.insertIneUseHistory(kind, null, Integer.toString(itemId), null, ine, inePoints);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Called on every resume, including when returning from another game screen, so the track
		// is requested each time a screen becomes visible.
		BgmManager.newIntance(this).playSound(R.raw.hirogaru_kaze);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pausing only marks the request, so the music keeps playing while Android switches
		// screens.
		BgmManager.newIntance(this).setMode(BgmManager.BgmManagerState.STOP_REQUESTED);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// 停止要求中ならBGMを止める
		if (BgmManager.newIntance(this).getMode() == BgmManager.BgmManagerState.STOP_REQUESTED) {
			BgmManager.newIntance(this).playSound(-1);
		}
	}
}
