/*
 * Collects a village family name, nickname, sex and spouse name, and registers them with a server
 * on a background thread. registListener checks the three text fields, shows a spinner and starts
 * a Thread on this activity. run() stores the reply in the shared field str and then posts an
 * empty message to handler. handler then branches on that reply on the UI thread, and only
 * "success" saves the profile to shared preferences, seeds the local databases and opens the game
 * start screen. The other buttons show the privacy policy or terms text, or close the screen, and
 * background music is started in onResume and stopped through a request flag checked in onStop.
 */
package net.obdefen.myojiBakumatsu;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;

import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.message.BasicNameValuePair;

import java.util.ArrayList;
import java.util.UUID;

import net.obdefen.util.network.NetworkUtil;
import net.obdefen.util.string.IneCrypt;

/**
 * ユーザ登録画面
 */
public class UserRegistActivity extends TemplateActivity implements Runnable {
    // UUID(ユーザ識別ID)
    String uuid = "";
    // 家名
    String myoji = "";
    // ニックネーム
    String nickname = "";
    // 性別
    String sex = "0";
    // 伴侶の名前
    String spouseName = "";
    // サーバ側Servletからの戻り文字列
    String str;

	// 住所
    private String[] prefectureStrings = {"",
            "北海道", "青森県", "岩手県", "宮城県", "秋田県", "山形県", "福島県", "茨城県", "栃木県", "群馬県", "埼玉県", "千葉県", "東京都", "神奈川県",
            "新潟県", "富山県", "石川県", "福井県", "山梨県", "長野県", "岐阜県", "静岡県", "愛知県", "三重県", "滋賀県", "京都府", "大阪府", "兵庫県",
            "奈良県", "和歌山県", "鳥取県", "島根県", "岡山県", "広島県", "山口県", "徳島県", "香川県", "愛媛県", "高知県", "福岡県", "佐賀県", "長崎県",
            "熊本県", "大分県", "宮崎県", "鹿児島県", "沖縄県"};
    
    // プログレスダイアログ
    private ProgressDialog progressDialog;
    // ハンドラ
    private Handler handler = new Handler() {
        // The no-argument Handler binds to the looper of the thread that builds the activity, so
        // this callback runs on the UI thread and can touch dialogs and preferences. It reads str,
        // which run() sets just before sending the message.
        @Override
        public void handleMessage(Message msg) {
            // progressDialog is always created and shown in registListener before the worker
            // thread starts, so it is non-null whenever a message arrives.
            progressDialog.dismiss();
            // A null reply comes from doRegist when any exception was caught. Null, an empty body
            // and the literal "fail" all get the same retry message, and nothing is saved.
            if (str == null || str.length() == 0 || str.equals("fail")) {
				AlertDialog.Builder ad = new AlertDialog.Builder(
						new ContextThemeWrapper(UserRegistActivity.this, R.style.MyDialogTheme));
				ad.setTitle("お知らせ").setMessage("登録できませんでした。再度お試しください。")
				.setNeutralButton("OK", null).show().setCanceledOnTouchOutside(false);
            } else {
            	// This reply code gets the same generic retry message as a failure, so the user
            	// cannot tell the two apart.
            	if (str.equals("mailaddress-error")) {
					AlertDialog.Builder ad = new AlertDialog.Builder(
							new ContextThemeWrapper(UserRegistActivity.this, R.style.MyDialogTheme));
					ad.setTitle("お知らせ").setMessage("登録できませんでした。再度お試しください。")
					.setNeutralButton("OK", null).show().setCanceledOnTouchOutside(false);
            	} else if (str.equals("success")) {
            		// UUIDを登録。
            		SharedPreferences pref = UserRegistActivity.this.getSharedPreferences(
            				getText(R.string.prefs_name).toString(), MODE_PRIVATE);
            		// Every put below is only staged in this editor until commit, so nothing
            		// reaches the preferences file until all the database inserts have run.
            		SharedPreferences.Editor edit = pref.edit();
            		// The UUID key is read from a string resource, while the other keys are
            		// literals. Readers of these preferences must use the same resource and the
            		// same literal spellings.
            		edit.putString(getText(R.string.uuid).toString(), uuid);
            		edit.putString("sex", sex);
            		edit.putString("nickname", nickname);
            		edit.putString("myoji", myoji);
            		
            		// いね初期値を保存
            		IneCrypt.setInePoints(UserRegistActivity.this, 500);
            		
            		// Adds the new village's first resident row to the user database under the
            		// entered family name. The other arguments are fixed literals for every new
            		// registration.
            		myojiBakumatsuUserData.insertResident(myoji, 2, "1", "0", "1");
            		
            		//夫婦名字を保存
            		int spouseKind = myojiBakumatsuData.getMyojiByKanji(myoji);
            		// spouseKind is chosen from the lookup result. 0 gives "3", any value below
            		// 1001 gives "1" (so 500 gives "1", as would a negative value), and 1001 or
            		// more gives "2".
            		if (spouseKind == 0) {
            			edit.putString("spouseKind", "3");
            		} else if (spouseKind < 1001) {
            			edit.putString("spouseKind", "1");
            		} else {
            			edit.putString("spouseKind", "2");
            		}
            		// The spouse name is stored as typed. It was checked in registListener only to
            		// be non-empty.
            		edit.putString("spouseName", spouseName);

            		// 最初は村役ナシ
            		edit.putInt("officeRank", 0);
            		// 村発足履歴にも登録
            		myojiBakumatsuUserData.insertVillageHistory(myoji + "村が作られました", "1");

            		// commit writes synchronously on the UI thread, which makes the saved UUID and
            		// profile available to the next screen before it starts.
            		edit.commit();
            		
            		// The completion dialog gets a listener rather than null, so pressing OK here
            		// moves on to the game instead of just closing the dialog.
            		CompletedListener completedListener = new CompletedListener();
					// setCanceledOnTouchOutside(false) keeps the user from dismissing this dialog
					// without pressing OK, which is the only way forward to the game.
					AlertDialog.Builder ad = new AlertDialog.Builder(
							new ContextThemeWrapper(UserRegistActivity.this, R.style.MyDialogTheme));
					ad.setTitle("村登録完了").setMessage("登録完了しました")
					.setNeutralButton("OK", completedListener).show().setCanceledOnTouchOutside(false);
            		
            	} else {
					// Any other reply string, not just the known codes, is treated as a failure
					// and leaves the preferences untouched.
					AlertDialog.Builder ad = new AlertDialog.Builder(
							new ContextThemeWrapper(UserRegistActivity.this, R.style.MyDialogTheme));
					ad.setTitle("お知らせ").setMessage("登録できませんでした。再度お試しください。")
					.setNeutralButton("OK", null).show().setCanceledOnTouchOutside(false);
            	}
            }
        }
    };

	
	/**
	 * 登録完了ボタン押下
	 */
	View.OnClickListener registListener = new View.OnClickListener() {
		// Reads every field into the activity's fields first, then validates in a fixed order:
		// village, nickname, spouse. Only the first empty field is reported. A fresh random UUID
		// is made on every press, so a retry after a failure sends a different ID.
		@Override
		public void onClick(View v) {
			// 村入力チェック
			EditText myojiEditText = (EditText) UserRegistActivity.this.findViewById(R.id.myojiText);
			// The text is taken as typed, with no trimming. A name made only of spaces has a
			// non-zero length and passes the check below.
			myoji = myojiEditText.getText().toString();

			// ニックネーム入力チェック
			EditText nicknameEditText = (EditText) UserRegistActivity.this.findViewById(R.id.nicknameText);
			nickname = nicknameEditText.getText().toString();
			
			// 性別選択チェック
			RadioGroup sexRadioGroup = (RadioGroup) UserRegistActivity.this.findViewById(R.id.sexRadioGroup);
			
			// 伴侶の名前
			EditText spouseNameText = (EditText) UserRegistActivity.this.findViewById(R.id.spouseNameText);
			spouseName = spouseNameText.getText().toString();
			
			// Only the radio0 button maps to "0". Any other checked id, including -1 when nothing
			// is checked, maps to "1".
			if (sexRadioGroup.getCheckedRadioButtonId() == R.id.radio0) {
				sex = "0";
			} else {
				sex = "1";
			}

			// UUIDを生成。
			uuid = UUID.randomUUID().toString();
			
			// 村チェック
			if (myoji.length() != 0) {
				// ニックネームチェック
				if (nickname.length() != 0) {
					// 伴侶の名前チェック
					if (spouseName.length() != 0) {
				        // ダイアログを表示し非同期処理スレッドを実行
				        progressDialog = new ProgressDialog(UserRegistActivity.this);
				        // The spinner is created per attempt and replaced on the next press. The
				        // handler dismisses whichever one is current.
				        progressDialog.setTitle("通信中");
				        progressDialog.setMessage("登録中・・・");
				        progressDialog.setIndeterminate(false);
				        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				        progressDialog.show();
				        // The worker thread reads uuid, myoji, nickname, sex and spouseName from
				        // the fields, so they must all be assigned before this start call, as they
				        // are above.
				        new Thread(UserRegistActivity.this).start();					
					} else {
						// Reached when the village and nickname are filled but the spouse name is
						// empty. No network call is made.
						AlertDialog.Builder ad = new AlertDialog.Builder(
								new ContextThemeWrapper(UserRegistActivity.this, R.style.MyDialogTheme));
						ad.setTitle("お知らせ").setMessage("伴侶の名前を入力してください")
						.setNeutralButton("OK", null).show().setCanceledOnTouchOutside(false);
					}
				} else {
					// Reached when the village is filled but the nickname is empty. The spouse
					// field is not checked in this case.
					AlertDialog.Builder ad = new AlertDialog.Builder(
							new ContextThemeWrapper(UserRegistActivity.this, R.style.MyDialogTheme));
					ad.setTitle("お知らせ").setMessage("ニックネームは必ず入力してください")
					.setNeutralButton("OK", null).show().setCanceledOnTouchOutside(false);
				}
			} else {
				// Reached when the village name is empty, whatever the other fields hold.
				AlertDialog.Builder ad = new AlertDialog.Builder(
						new ContextThemeWrapper(UserRegistActivity.this, R.style.MyDialogTheme));
				ad.setTitle("お知らせ").setMessage("村の名前は必ず入力してください")
				.setNeutralButton("OK", null).show().setCanceledOnTouchOutside(false);
			}
		}
	};

	/**
	 * 個人情報保護に関する方針ボタン押下
	 */
	View.OnClickListener privacyListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The privacy policy text is assembled in full on every press. Sections are separated
			// by the platform line separator, and an extra separator gives a blank line between
			// them.
			StringBuilder privacyString = new StringBuilder();
			privacyString.append("【基本理念】").append(System.getProperty("line.separator"));
			privacyString.append("株式会社サンプル（以下「当社」といいます）は、").
			append("システム・アプリ開発や名字、名前、家系図、寺社サービス事業に").
			append("おける最先を担う事業活動を推進するにあたり、顧客情報をはじめ").
			append("とする個人情報を適正に管理保護することが、「２５０年企業となり、").
			append("愛と平和で公明正大に地球上の多くの人間を豊かにする」というビジョン達成や経営理念である「人間を豊かにする」「正義（正法則）を貫く」").
			append("「三つの喜び（買う喜び・売る喜び・つくる喜び）」の貫徹、").
			append("業界の発展、また社会的信用の維持向上において極めて重要であると理解しております。").
			append(System.getProperty("line.separator"));
			privacyString.append("そのため、この理念のもと、個人情報保護の重要性を十分認識し、顧客満足・社内管理システム向上のために、以下に個人情報保護方針を定め、").
			append("これを実行し、個人情報保護マネジメントシステムを推進して参ります。").
			append(System.getProperty("line.separator"));
			// A separator on its own closes the previous section with a blank line before the next
			// heading.
			privacyString.append(System.getProperty("line.separator"));
			privacyString.append("【個人情報の利用目的】").append(System.getProperty("line.separator"));
			privacyString.append("当社は、個人情報を利用目的達成に必要な範囲内に限り利用いたします。利用目的を超えて個人情報を利用する際は、").
			append("あらかじめご本人の同意を得るなど適切に実施いたします。").
			append(System.getProperty("line.separator"));
			privacyString.append(System.getProperty("line.separator"));
			privacyString.append("【個人情報の取り扱いに関する法令、指針およびその他の規範の遵守】").append(System.getProperty("line.separator"));
			privacyString.append("当社は、個人情報の取り扱いに関する法令、").
			append("国が定める指針およびその他の規範を遵守いたします。").
			append(System.getProperty("line.separator"));
			privacyString.append(System.getProperty("line.separator"));
			privacyString.append("【個人情報保護マネジメントシステムの継続的改善】").append(System.getProperty("line.separator"));
			privacyString.append("当社は､個人情報の漏洩､紛失､毀損および改竄の防止､").
			append("その他の個人情報の安全管理が計られるよう､").
			append("適切な情報セキュリティ対策ならびに従業員に対する必要かつ適切な監督を行います。").append(System.getProperty("line.separator"));
			privacyString.append(System.getProperty("line.separator"));
			privacyString.append("【個人情報の苦情および相談対応】").append(System.getProperty("line.separator"));
			privacyString.append("当社は、個人情報の取り扱いに関するご本人または代理人からの苦情、相談を受けつけ、").
			append("適切かつ迅速に対応いたします。").append(System.getProperty("line.separator"));
			privacyString.append(System.getProperty("line.separator"));
			privacyString.append("【継続的改善】").append(System.getProperty("line.separator"));
			privacyString.append("当社は、個人情報保護体制を適切に維持する為、").
			append("コンプライアンス・プログラムを定期的に見直し、その改善に努めます。").append(System.getProperty("line.separator"));
			privacyString.append(System.getProperty("line.separator"));
			privacyString.append("【個人情報の取得】").append(System.getProperty("line.separator"));
			privacyString.append("当社は、個人情報の利用目的などを明確にし、通知または公表いたします。また書面により、").
			append("ご本人から直接個人情報を取得する場合は、ご本人の同意を得た上で取得いたします。").
			append("不正の手段により取得することはございません。").
			append(System.getProperty("line.separator"));
			privacyString.append(System.getProperty("line.separator"));
			privacyString.append("【個人情報の第三者への提供】").append(System.getProperty("line.separator"));
			privacyString.append("当社が保有するお客様の個人情報の全部または一部を､利用目的遂行のために外部に委託する場合は､").
			append("委託先の選定に配慮するとともに､").
			append("個人情報保護に関する契約を締結した上行います｡当社は､").
			append("予めお客様の同意を得ずに､").
			append("個人情報を第三者に提供いたしません｡ただし､").
			append("法令に定める場合､").
			append("国の機関もしくは公共団体またはその委託を受けた者からの協力の要請があった場合はその限りではございません。").
			append(System.getProperty("line.separator"));
			privacyString.append(System.getProperty("line.separator"));
			privacyString.append("【個人情報保護に関する社内教育の徹底】").append(System.getProperty("line.separator"));
			privacyString.append("当社は、全ての従業者に対する教育と率先垂範を行い、本方針の周知徹底ならびに個人情報保護意識の向上を図ります。").
			append(System.getProperty("line.separator"));
			privacyString.append(System.getProperty("line.separator"));
			privacyString.append("【お問い合わせ窓口】").append(System.getProperty("line.separator"));
			privacyString.append("個人情報保護管理者").append(System.getProperty("line.separator"));
			privacyString.append("事業開発グループ　グループマネージャー").append(System.getProperty("line.separator"));
			privacyString.append("電話番号 000-000-0000").append(System.getProperty("line.separator"));
			privacyString.append(System.getProperty("line.separator"));
			privacyString.append("2007年1月4日制定・施行").append(System.getProperty("line.separator"));
			privacyString.append("2017年8月9日最終改訂").append(System.getProperty("line.separator"));
			privacyString.append("株式会社サンプル").append(System.getProperty("line.separator"));
			privacyString.append("代表取締役　山田 花子 ").append(System.getProperty("line.separator"));
			
			// The whole policy is shown as the dialog message, with OK only closing it. It cannot
			// be closed by touching outside.
			AlertDialog.Builder ad = new AlertDialog.Builder(
					new ContextThemeWrapper(UserRegistActivity.this, R.style.MyDialogTheme));
			ad.setTitle("個人情報保護に関する方針").setMessage(privacyString.toString())
			.setNeutralButton("OK", null).show().setCanceledOnTouchOutside(false);
		}
	};

	/**
	 * 利用規約ボタン押下
	 */
	View.OnClickListener termsListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The terms text is rebuilt on each press in the same way as the privacy text, with
			// numbered sections joined by the system line separator.
			StringBuilder termsString = new StringBuilder();
			termsString.append("幕末村を作ろうとは、株式会社サンプル(以下「当社」)が運営するサイト及びアプリです。ユーザー「利用規約（以下「本規約」という）」を以下の通り定めます。").
			append(System.getProperty("line.separator"));
			termsString.append("幕末村を作ろうは本規約に基づき運営され、幕末村を作ろうの各サービスの利用を希望し、かつ本規約に同意した方（以下「ユーザー」という）に対して各サービスを提供します。また、ユーザーは各サービスを利用したことにより、本規約の内容を承諾したものとみなします。").
			append(System.getProperty("line.separator"));
			termsString.append("1.本則の適用範囲および変更").append(System.getProperty("line.separator"));
			termsString.append("(1)本則は、全ての幕末村を作ろうの利用に関し適用されるものとします。").append(System.getProperty("line.separator"));
			termsString.append("(2)当社が必要と判断した場合には、ユーザーに通知することなくいつでも本規約の内容を改定することができるものとします。変更後の本規約の内容は本ページ上にアップロードされた時点より有効となります。ご利用の際には本ページに掲載されております最新の利用規約を参照してください。").
			append(System.getProperty("line.separator"));
			termsString.append("2.個人情報の考え方").append(System.getProperty("line.separator"));
			termsString.append("個人情報保護法に基づき、以下の通り個人情報保護ポリシーを制定いたします。").append(System.getProperty("line.separator"));
			termsString.append("(1)個人情報に関する法令及びその他の規範を遵守いたします。").append(System.getProperty("line.separator"));
			termsString.append("(2)収集した個人情報は、本サービス(幕末村を作ろう)でのみ利用いたします。").
			append(System.getProperty("line.separator"));
			termsString.append("(3)法令に定める場合を除き、個人情報を、本人の同意を得ることなく、第三者に提供いたしません。").
			append(System.getProperty("line.separator"));
			termsString.append("3.IDならびにパスワードの管理").append(System.getProperty("line.separator"));
			termsString.append("(1)ユーザーは、IDならびにパスワードの管理責任を負うものとします。").
			append(System.getProperty("line.separator"));
			termsString.append("(2)ユーザーによるIDならびにパスワードの管理不十分、使用上の過誤、第三者の使用等による損害はユーザーが負担するものとし、当社は一切責任を負わないものとします。").
			append(System.getProperty("line.separator"));
			termsString.append("(3)ユーザーは、IDならびにパスワードが第三者に使用されていることが判明した場合、直ちに当社にその旨連絡するとともに、当社からの指示がある場合にはこれに従うものとします。").
			append(System.getProperty("line.separator"));
			termsString.append("(4)ユーザーが、IDならびにパスワードを当社に無断で第三者に提供し、これを第三者が利用した場合、ユーザーに通知することなくアカウントを削除し、サービスの利用を禁止します。").
			append(System.getProperty("line.separator"));
			termsString.append("4.登録の削除").append(System.getProperty("line.separator"));
			termsString.append("当社は、ユーザーが以下のいずれかに該当すると判断した場合、ユーザーに通知することなくアカウントを削除し、サービスの利用を禁止することができるものとします。").
			append(System.getProperty("line.separator"));
			termsString.append("(1) 過去に本規約違反などによりユーザー登録の抹消処分を受けていることが判明した場合。").
			append(System.getProperty("line.separator"));
			termsString.append("(2) ユーザーが本規約に違反したと当社が判断した場合。").
			append(System.getProperty("line.separator"));
			termsString.append("5.設備等の準備").append(System.getProperty("line.separator"));
			termsString.append("(1)ユーザーは、携帯電話、通信機器、その他これらに付随して必要となる全ての機器の準備、設置、接続および設定、回線、利用契約の締結なら").
			append("びに携帯電話サービス、インターネット接続サービスへの加入、その他ユーザー自身の利用する幕末村を作ろうのサービスを利用するために必要").
			append("な準備を、ユーザー自身の費用と責任において行うものとします").
			append(System.getProperty("line.separator"));
			termsString.append("6.禁止事項").append(System.getProperty("line.separator"));
			termsString.append("ユーザーは幕末村を作ろうの利用にあたって以下の行為を行ってはならないものとします。").
			append(System.getProperty("line.separator"));
			termsString.append("(1)サービスまたはサービスに接続しているサーバーもしくはネットワークを妨害したり、混乱させたりすること、あるいはサービスに接続しているネットワークの使用条件、操作手順、諸規約、規定に従わないこと。").
			append(System.getProperty("line.separator"));
			termsString.append("(2)法令、裁判所の判決、決定もしくは命令、または法令上拘束力のある行政措置に違反すること。").
			append(System.getProperty("line.separator"));
			termsString.append("(3)公の秩序または善良の風俗を害するおそれのあること(過度に暴力的な表現、露骨な性的表現、その他反社会的な内容を含み他人に不快感を与える表現を投稿、掲載、公開、送信する行為などを含みます。)。").
			append(System.getProperty("line.separator"));
			termsString.append("(4)当社または第三者になりすますこと、または意図的に虚偽の情報を流布させること。").
			append(System.getProperty("line.separator"));
			termsString.append("(5)当社の事前の同意を得ずに営利を目的として本サービスを利用すること、異性との出会い、交際等を希望することが主な目的と認められること、その他本サービスが予定している利用目的と異なる目的で本サービスを利用すること。").
			append(System.getProperty("line.separator"));
			termsString.append("(6)反社会的勢力に対する利益供与その他協力すること。").
			append(System.getProperty("line.separator"));
			termsString.append("(7)宗教活動または宗教団体へ勧誘すること。").append(System.getProperty("line.separator"));
			termsString.append("(8)当社および利用者に無断で、利用者の個人情報、登録情報、利用履歴情報などを収集、開示または提供すること。").
			append(System.getProperty("line.separator"));
			termsString.append("(9)当社による本サービスの運営または他の利用者による本サービスの利用を妨害し、これらに支障を与えること。").
			append(System.getProperty("line.separator"));
			termsString.append("(10)サイト内に蓄積された情報を不正に書き替え、又は消去すること。").
			append(System.getProperty("line.separator"));
			termsString.append("(11)上記(1)から(10)のいずれかに該当する行為を援助または助長すること。").
			append(System.getProperty("line.separator"));
			termsString.append("(12)その他、当社が不適当と判断したこと。").
			append(System.getProperty("line.separator"));
			termsString.append("7.サービスの利用").append(System.getProperty("line.separator"));
			termsString.append("(1)ユーザーが幕末村を作ろうを利用する際は、その利用に関する一切の責任とリスク（不利益を被るなど）をユーザー自身が負担することを承知したうえで行うことに同意するものとします。").append(System.getProperty("line.separator"));
			termsString.append("(2)当社は、必要に応じてユーザーのサービスの利用に関する諸規定を作成し、利用の制約をする権利を保有しています。").append(System.getProperty("line.separator"));
			termsString.append("(3)当社は、ユーザーの通信内容やサービス上のコンテンツを削除すること、または保存しなかったことについて一切責任を負いません。").append(System.getProperty("line.separator"));
			termsString.append("8.サービスの変更等").append(System.getProperty("line.separator"));
			termsString.append("当社は、ユーザーに予告無くサービス内容を変更する場合があります。").append(System.getProperty("line.separator"));
			termsString.append("変更した場合にも、ユーザーに対しては一切責任を負わないものとします。").
			append(System.getProperty("line.separator"));
			termsString.append("9.当社の責任の免除").append(System.getProperty("line.separator"));
			termsString.append("(1)当社は、本サービスに起因して利用者に生じたあらゆる損害について一切の責任を負いません。ただし、本サービスに関する当社と利用者との間の契約(本規約を含みます。)が消費者契約法に定める消費者契約となる場合、本項の免責規定は適用されません。").
			append(System.getProperty("line.separator"));
			termsString.append("(2)前項ただし書に定める場合であっても、当社は、当社の過失(重過失を除きます。以下、本項において同じ。)による債務不履行または不法行為により利用者に生じた損害のうち特別な事情から生じた損害(当社または利用者が損害発生につき予見し、または予見し得た場合を含みます。)について一切の責任を負いません。また、当社の過失による債務不履行または不法行為により利用者に生じた損害の賠償は利用者から当該損害が発生した月に受領した利用料の額を上限とします。").
			append(System.getProperty("line.separator"));
			termsString.append("10.補償").append(System.getProperty("line.separator"));
			termsString.append("(1)以下に起因または関連して生じたすべてのクレームや請求については、ユーザーの費用と責任で解決するものとします。").
			append(System.getProperty("line.separator"));
			termsString.append("1)ユーザーの本規約違反").append(System.getProperty("line.separator"));
			termsString.append("2)ユーザーがサービス中に送信および発信したコンテンツ").
			append(System.getProperty("line.separator"));
			termsString.append("3)ユーザーによるサービスの利用、またはこれに関連した一切の行動").
			append(System.getProperty("line.separator"));
			termsString.append("4)ユーザーによる第三者の権利侵害").
			append(System.getProperty("line.separator"));
			termsString.append("(2)(1)のクレームや請求への対応に関連して当社に費用が発生した場合または賠償金等の支払いを行った場合については、ユーザーは当該費用および賠償金等(当社が支払った弁護士費用を含む)を負担するものとします。").
			append(System.getProperty("line.separator"));
			termsString.append("(3)ユーザーが他人の名誉を毀損した場合、プライバシー権を侵害した場合、許諾なく第三者の個人情報を開示した場合、著作権法（昭和45年法律第48号）に違反する行為を行った場合その他他人の権利を侵害した場合には、当該ユーザーは自身の責任と費用において解決しなければならず、当社は一切の責任を負いません。").
			append(System.getProperty("line.separator"));
			termsString.append("11.リンクの扱いについて").append(System.getProperty("line.separator"));
			termsString.append("第三者が、サービス上から他のウェブサイトやリソースへのリンクを提供することがありますが、当社はこれらの外部リソースの有用性に対して一切責任を負いません。").
			append(System.getProperty("line.separator"));
			termsString.append("ユーザーは、当該サイトやリソースの利用について、ユーザー自身の責任において行うものとします。").
			append(System.getProperty("line.separator"));
			termsString.append("12.財産権").append(System.getProperty("line.separator"));
			termsString.append("(1)ユーザーが送信および発信したものを含め、サービスのすべてのページに関する財産権は当社が所有しています。").
			append(System.getProperty("line.separator"));
			termsString.append("(2)サービスに関連して使用されるすべてのソフトウェアは、知的財産権に関する法令等により保護されている財産権および営業秘密を包含しています。").
			append(System.getProperty("line.separator"));
			termsString.append("(3)サービス内のコンテンツは、著作権法、商標法、意匠法等により保護されています。").
			append(System.getProperty("line.separator"));
			termsString.append("13.安全").append(System.getProperty("line.separator"));
			termsString.append("当社は、当ウェブサイトの安全の確保に全力を尽くしますが、それを保証することはできません。当ウェブサイトの安全を保つには、皆様のご協力が不可欠です。").
			append(System.getProperty("line.separator"));
			termsString.append("(1)当ウェブサイトで不正な商用メッセージ(迷惑メールなど)を投稿することはできません。").
			append(System.getProperty("line.separator"));
			termsString.append("(2)利用者は他の人のコンテンツまたは情報を収集することはできません。また、弊社から事前に許可を得ることなく、自動化された手段(情報収集ボット、ロボット、スパイダー、スクレーパーなど)を使用して、当ウェブサイトにアクセスすることはできません。").append(System.getProperty("line.separator"));
			termsString.append("(3)当ウェブサイトで、ピラミッド商法など、非合法なマルチ商法を行うことはできません。").
			append(System.getProperty("line.separator"));
			termsString.append("(4)ウイルスまたはその他の悪質なコードをアップロードしないものとします。").
			append(System.getProperty("line.separator"));
			termsString.append("(5)他の人のログイン情報を求めたり、他の人のアカウントにアクセスすることはできません。").
			append(System.getProperty("line.separator"));
			termsString.append("(6)他の利用者に対するいじめ、脅迫、嫌がらせに当たる行為は禁止します。").
			append(System.getProperty("line.separator"));
			termsString.append("(7)次のようなコンテンツを投稿することはできません。差別的、脅迫的、またはわいせつなコンテンツや、暴力を誘発するようなコンテンツ、ヌード、露骨な、あるいは根拠のない暴力の描写が含まれるコンテンツ。").
			append(System.getProperty("line.separator"));
			termsString.append("(8)適切な年齢制限を設けることなく、アルコール関連、出会い目的、またはその他の成人向けコンテンツ(広告を含む)を含む外部のアプリケーションを開発または運営することはできません。").
			append(System.getProperty("line.separator"));
			termsString.append("(9)当ウェブサイトを使用して、非合法な行為、誤解を招く行為、悪質な行為、差別的な行為を行わないものとします。").
			append(System.getProperty("line.separator"));
			termsString.append("(10)本規約または当社ポリシーの違反を助長または推奨しないものとします。").
			append(System.getProperty("line.separator"));
			termsString.append("14.準拠法、裁判管轄").append(System.getProperty("line.separator"));
			termsString.append("ウェブサイトの利用ならびに本利用規定の解釈および適用は、他に別段の定めのない限り、日本国法に準拠するものとします。また、このウェブサイトの利用に関わる全ての紛争については、他に別段の定めのない限り、東京地方裁判所を第一審の専属管轄裁判所とします。").append(System.getProperty("line.separator"));
			termsString.append("15.利用規約違反について").append(System.getProperty("line.separator"));
			termsString.append("ユーザーが、本利用規約に違反するような行為等を発見された場合には当社までご連絡ください。").append(System.getProperty("line.separator"));
			termsString.append("2012年12月1日制定").append(System.getProperty("line.separator"));
			termsString.append("2017年1月4日最終改訂").append(System.getProperty("line.separator"));
			
			// Shown as one scrolling dialog message. OK only closes the dialog and records no
			// acceptance.
			AlertDialog.Builder ad = new AlertDialog.Builder(
					new ContextThemeWrapper(UserRegistActivity.this, R.style.MyDialogTheme));
			ad.setTitle("利用規約").setMessage(termsString.toString())
			.setNeutralButton("OK", null).show().setCanceledOnTouchOutside(false);
		}
	};
	
	/**
	 * キャンセルボタン押下
	 */
	View.OnClickListener cancelListener = new View.OnClickListener() {
		// Finishes without sending or saving anything, so no preferences or database rows exist
		// for an abandoned registration.
		@Override
		public void onClick(View v) {
			// 自画面の終了
			finish();
		}
	};
	
	// DB取得
    SQLiteDatabase myojiBakumatsuDataDb;
    // DBヘルパー
    MyojiBakumatsuData myojiBakumatsuData;
	// DB取得
    SQLiteDatabase myojiBakumatsuUserDataDb;
    // DBヘルパー
    MyojiBakumatsuUserData myojiBakumatsuUserData;

    /**
     * Wires the four buttons, shows the introduction dialog, and opens both database helpers that
     * the handler later uses on success.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // super.onCreate must run before setContentView and findViewById, so the layout's buttons
        // can be found below.
        super.onCreate(savedInstanceState);

        // レイアウトファイルを選択
        setContentView(R.layout.user_regist);

        // 登録完了ボタンを選択できるように。
        Button registButton = (Button) findViewById(R.id.registButton);
        // Each findViewById result is used without a null check, so the layout must contain all
        // four button ids.
        registButton.setOnClickListener(registListener);
        
        // キャンセルボタンを選択できるように。
        Button cancelButton = (Button) findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(cancelListener);

        // 個人情報保護に関する方針ボタンを選択できるように。
        Button privacyButton = (Button) findViewById(R.id.privacyButton);
        privacyButton.setOnClickListener(privacyListener);

        // 利用規約ボタンを選択できるように。
        Button termsButton = (Button) findViewById(R.id.termsButton);
        termsButton.setOnClickListener(termsListener);

        // The introduction dialog appears each time onCreate runs, including when the activity is
        // recreated.
        AlertDialog.Builder ad = new AlertDialog.Builder(
				new ContextThemeWrapper(UserRegistActivity.this, R.style.MyDialogTheme));
		ad.setTitle("幕末村を作ろうとは？").setMessage("飢饉や打ちこわしが広がった江戸末期。黒船が来航し開国を迫られ、日本人はこれからの生活に不安と困窮をおぼえていた。"
				+ "そんな中「自分が世の中を変えるのだ」という志ある若者や村が日本中で立ちあがった。"
				+ "吉田松陰、高杉晋作、坂本龍馬もそのひとり。"
				+ "あなたは村の長となり、激動の幕末を駆け抜け、多くのひとびとが住みたくなる村を作り上げていくのです。"
				+ "そして日本一の村を作り上げたあなたが、この激動の日本を一新するのです。"
				+ "伴侶と二人で協力し、最高の村を作り"
				+ "「世の中を変える」ことこそがあなたの使命です。")
		.setNeutralButton("OK", null).show().setCanceledOnTouchOutside(false);
		
        // ＤＢの接続を準備
        myojiBakumatsuData = MyojiBakumatsuData.getInstance(this, getResources().getAssets());
        // The helpers come from getInstance. handler calls getMyojiByKanji, insertResident and
        // insertVillageHistory on them, so they must be assigned here before any registration
        // reply arrives, which onCreate guarantees by running before any click.
        myojiBakumatsuDataDb = myojiBakumatsuData.getReadableDatabase();
        
        // ＤＢの接続を準備
        myojiBakumatsuUserData = MyojiBakumatsuUserData.getInstance(this, getResources().getAssets());
        // The user data helper is opened the same way. The handler writes through it on success
        // even though a readable database is requested here.
        myojiBakumatsuUserDataDb = myojiBakumatsuUserData.getReadableDatabase();

    }

	@Override
	protected void onResume() {
		super.onResume();
		// Music starts on every resume, so returning from another screen or the background
		// restarts this screen's track.
		BgmManager.newIntance(UserRegistActivity.this).playSound(R.raw.hirogaru_kaze);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pausing only marks a stop request instead of stopping at once. The actual stop is
		// decided in onStop.
		BgmManager.newIntance(UserRegistActivity.this).setMode(BgmManager.BgmManagerState.STOP_REQUESTED);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
		// Playback stops with -1 only if the mode is still STOP_REQUESTED when this screen stops.
		// If something has changed the mode since onPause, the music keeps going.
		if (BgmManager.newIntance(UserRegistActivity.this).getMode() == BgmManager.BgmManagerState.STOP_REQUESTED) {
			BgmManager.newIntance(UserRegistActivity.this).playSound(-1);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

    /**
     * 戻るボタン制御
     */
    @Override
    public void onBackPressed() {
    	// The back key is ignored, so this screen can be left only through the cancel button or
    	// the completion dialog.
    	return;
    }
	

    /**
     * 非同期処理スレッド
     */
	public void run() {
		// 登録処理
		str = doRegist();
		// str is assigned before the message is sent, so the handler always sees this attempt's
		// reply, or null after a failure.
		handler.sendEmptyMessage(0);
	}
	
    /**
     * ユーザ登録
     */
	public String doRegist() {
        // プロトコルの取得。
        String protocol = getText(R.string.https).toString();
        // The URL is a protocol resource, a host resource and a fixed path that ends in "?". The
        // parameters are not appended here; they are passed separately to doGetHttp.
        String http = getText(R.string.serverUrlHttps).toString();
        
        // URL
        String url = protocol + http + "/myojiBakumatsuWeb/userRegist.htm?";

        // httpリクエストを用いてサーバに登録する。
		NetworkUtil networkUtil = null;

        // This local str hides the field of the same name. The field is set only by run(), from
        // this return value.
        String str = null;
		// Any exception while building or sending the request is caught and ignored, leaving str
		// null, which the handler reports as a failed registration.
		try {
    		// Sends the same five values, under the same names, that the handler later saves
    		// locally on success.
    		ArrayList<NameValuePair> nameValues = new ArrayList<NameValuePair>();
    		// ユーザ識別ID
    		nameValues.add(new BasicNameValuePair("uuid" , uuid));
    		nameValues.add(new BasicNameValuePair("myoji" , myoji));
    		nameValues.add(new BasicNameValuePair("nickname" , nickname));
    		nameValues.add(new BasicNameValuePair("sex" , sex));
    		nameValues.add(new BasicNameValuePair("spouseName" , spouseName));

			// A new NetworkUtil is made per call, so no connection state is shared between
			// attempts.
			networkUtil = new NetworkUtil();
			// Sends the pairs with the URL. If this throws, getData is never reached.
			networkUtil.doGetHttp(url, nameValues);
			// The value returned here is what the handler compares against "success", "fail" and
			// "mailaddress-error".
			str = networkUtil.getData();
		} catch (Exception e) {
		}
        return str;
	}

	/**
	 * 登録完了ダイアログクリック
	 */
	public class CompletedListener implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// The completion dialog has only a neutral button, so this check passes whenever OK is
			// pressed.
			if (which == DialogInterface.BUTTON_NEUTRAL) {
				// ゲーム開始画面へ遷移
                Intent intent = new Intent(UserRegistActivity.this, GameStartActivity.class);
                // The game start screen is opened first and then this activity is finished, so
                // back from there does not return to registration.
                startActivity(intent);
                // 自画面の終了
                finish();
			}
		}
    }
}
