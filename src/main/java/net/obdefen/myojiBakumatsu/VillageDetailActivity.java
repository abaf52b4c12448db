/*
 * Lists the village history, newest first, with each row's message and a formatted time. The title
 * uses the stored myoji. The six footer buttons get the listeners from TemplateGameMainActivity,
 * including one that reopens this screen.
 */
package net.obdefen.myojiBakumatsu;

import android.os.Bundle;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * 村の記録(villageHistory を新しい順に)
 */
public class VillageDetailActivity extends TemplateGameMainActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.village_detail);

		((TextView) findViewById(R.id.titleTextView)).setText(settings.getString("myoji", "") + "村の記録");

		// 履歴(新しい順)
		List<Map<String, Object>> historyList = MyojiBakumatsuUserData.getInstance(this, getResources().getAssets()).getVillageHistory();
		// The pattern uses the device's default time zone and locale, so the same record shows a
		// different clock time in another zone.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm");
		for (Map<String, Object> map : historyList) {
			// history_time must be a Long in epoch milliseconds; a null value fails when it is
			// unboxed. The formatted text is added to each row under "date". For example, 0
			// formats as 1970/01/01 00:00 in UTC.
			map.put("date", sdf.format(new Date((Long) map.get("history_time"))));
		}
		ListView listView = (ListView) findViewById(R.id.listView);
		// Each row's "message" and "date" go to nameTextView and dateTextView of
		// village_detail_list, matched by position in the two arrays.
		listView.setAdapter(new SimpleAdapter(this, historyList, R.layout.village_detail_list,
				new String[]{"message", "date"}, new int[]{R.id.nameTextView, R.id.dateTextView}));

		((ImageButton) findViewById(R.id.menuMainImageButton)).setOnClickListener(menuMainListener);
		((ImageButton) findViewById(R.id.menuVillageImageButton)).setOnClickListener(menuVillageListener);
		((ImageButton) findViewById(R.id.menuRankingImageButton)).setOnClickListener(menuRankingListener);
		((ImageButton) findViewById(R.id.menuChargeImageButton)).setOnClickListener(menuChargeListener);
		((ImageButton) findViewById(R.id.menuHowToUseImageButton)).setOnClickListener(menuHowToUseListener);
		((ImageButton) findViewById(R.id.menuBbsImageButton)).setOnClickListener(menuBbsListener);
	}
}
