/*
 * Shows an about screen whose body is a bundled HTML asset in a WebView, plus three buttons: two
 * open modal dialogs with long Japanese legal texts and one closes the screen. Background music is
 * started through BgmManager in onResume. onPause only records STOP_REQUESTED, and onStop actually
 * stops playback if that request is still the current mode. The three click listeners are instance
 * fields, so they already exist by the time onCreate attaches them to the buttons.
 */
package net.obdefen.myojiBakumatsu;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebView;
import android.widget.Button;

/**
 * Screen reached from elsewhere in the app; its lifecycle callbacks coordinate with BgmManager so
 * music follows the screen's visibility.
 */
public class AboutActivity extends TemplateActivity
{
	/**
	 * setContentView must come before any findViewById call, or the lookups return null and the
	 * casts or listener calls throw.
	 */
	@Override
    public void onCreate(Bundle savedInstanceState)
    {
    	super.onCreate(savedInstanceState);
        setContentView( R.layout.about );
        WebView aboutWebView = (WebView)findViewById(R.id.aboutWebView);
        aboutWebView.loadUrl("file:///android_asset/html/about.html");
        ((Button)findViewById(R.id.privacyButton)).setOnClickListener(privacyListener);
        ((Button)findViewById(R.id.termsButton)).setOnClickListener(termsListener);
        ((Button)findViewById(R.id.closeButton)).setOnClickListener(closeListener);
    }
    
    
	/**
	 * Runs each time the screen comes to the foreground, including return from another activity,
	 * so playback restarts after every pause rather than only on first creation.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// BgmManager is fetched through newIntance on every use rather than held in a field, so
		// each callback works with whatever that call returns at that moment.
		BgmManager.newIntance(this).playSound(R.raw.hirogaru_kaze);
	}
	
	/**
	 * Playback is not stopped here; only a request is recorded. When this screen launches another
	 * activity, Android runs the new one's onResume between this onPause and this onStop, so the
	 * decision is deferred to onStop.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		BgmManager.newIntance(this).setMode(BgmManager.BgmManagerState.STOP_REQUESTED);
	}
    
    
    /**
     * Adds nothing beyond the superclass behaviour.
     */
    @Override
    public void onStart()
    {
    	super.onStart();
    }
    
    /**
     * Runs once the screen is no longer visible, after onPause and after any next activity has
     * resumed.
     */
    @Override
    public void onStop()
    {
    	super.onStop();
        // stop the BGM if the stop requested in onPause is still pending
        if( BgmManager.newIntance(this).getMode()==BgmManager.BgmManagerState.STOP_REQUESTED ){
        	// -1 is passed in place of a raw resource id; it is only sent when the mode is still
        	// STOP_REQUESTED. If anything changed the mode between onPause and here, this call is
        	// skipped.
        	BgmManager.newIntance(this).playSound(-1);
        }


    }

    /**
     * finish() ends the activity, which then goes through onPause and onStop, so music stop
     * handling runs on close too.
     */
    OnClickListener closeListener= new OnClickListener()
    {
        public void onClick(View v)
        {
            finish();
        }
    };
    
    
	/**
	 * Shows the privacy policy in a modal dialog; the text is rebuilt from scratch on every tap,
	 * so nothing persists between clicks.
	 */
	OnClickListener privacyListener = new OnClickListener()
	{	
		public void onClick(View v)
		{
			// Each section is a bracketed heading line, its body lines ending in newline, then an
			// empty line as a separator; keep that pattern when editing so the dialog's plain-text
			// layout stays readable.
			final StringBuilder str = new StringBuilder();
			str.append("【基本理念】").append("\n");
			str.append("株式会社サンプル（以下「当社」といいます）は、システム・アプリ開発や名字、名前、家系図、寺社サービス事業における最先を担う事業活動を推進するにあたり、顧客情報をはじめとする個人情報を適正に管理保護することが、「２５０年企業となり、愛と平和で公明正大に地球上の多くの人間を豊かにする」というビジョン達成や経営理念である「人間を豊かにする」「正義（正法則）を貫く」「三つの喜び（買う喜び・売る喜び・つくる喜び）」の貫徹、業界の発展、また社会的信用の維持向上において極めて重要であると理解しております。").append("\n");
			str.append("そのため、この理念のもと、個人情報保護の重要性を十分認識し、顧客満足・社内管理システム向上のために、以下に個人情報保護方針を定め、これを実行し、個人情報保護マネジメントシステムを推進して参ります。").append("\n");
			str.append("\n");
			str.append("【個人情報の利用目的】").append("\n");
			str.append("当社は、個人情報を利用目的達成に必要な範囲内に限り利用いたします。利用目的を超えて個人情報を利用する際は、あらかじめご本人の同意を得るなど適切に実施いたします。").append("\n");
			str.append("\n");
			str.append("【個人情報の取り扱いに関する法令、指針およびその他の規範の遵守】").append("\n");
			str.append("当社は、個人情報の取り扱いに関する法令、国が定める指針およびその他の規範を遵守いたします。").append("\n");
			str.append("\n");
			str.append("【個人情報保護マネジメントシステムの継続的改善】").append("\n");
			str.append("当社は､個人情報の漏洩､紛失､毀損および改竄の防止､その他の個人情報の安全管理が計られるよう､適切な情報セキュリティ対策ならびに従業員に対する必要かつ適切な監督を行います。").append("\n");
			str.append("\n");
			str.append("【個人情報の苦情および相談対応】").append("\n");
			str.append("当社は、個人情報の取り扱いに関するご本人または代理人からの苦情、相談を受けつけ、適切かつ迅速に対応いたします。").append("\n");
			str.append("\n");
			str.append("【継続的改善】").append("\n");
			str.append("当社は、個人情報保護体制を適切に維持する為、コンプライアンス・プログラムを定期的に見直し、その改善に努めます。").append("\n");
			str.append("\n");
			str.append("【個人情報の取得】").append("\n");
			str.append("当社は、個人情報の利用目的などを明確にし、通知または公表いたします。また書面により、ご本人から直接個人情報を取得する場合は、ご本人の同意を得た上で取得いたします。不正の手段により取得することはございません。").append("\n");
			str.append("\n");
			str.append("【個人情報の第三者への提供】").append("\n");
			str.append("当社が保有するお客様の個人情報の全部または一部を､利用目的遂行のために外部に委託する場合は､委託先の選定に配慮するとともに､個人情報保護に関する契約を締結した上行います｡当社は､予めお客様の同意を得ずに､個人情報を第三者に提供いたしません｡ただし､法令に定める場合､国の機関もしくは公共団体またはその委託を受けた者からの協力の要請があった場合はその限りではございません。").append("\n");
			str.append("\n");
			str.append("【個人情報保護に関する社内教育の徹底】").append("\n");
			str.append("当社は、全ての従業者に対する教育と率先垂範を行い、本方針の周知徹底ならびに個人情報保護意識の向上を図ります。").append("\n");
			str.append("\n");
			str.append("【お問い合わせ窓口】").append("\n");
			str.append("個人情報保護管理者").append("\n");
			str.append("事業開発グループ　グループマネージャー").append("\n");
			str.append("電話番号 03-0000-0000").append("\n");
			str.append("\n");

	        // The closing block of establishment notes and signature lines follows the same
	        // one-line-per-append pattern, with no trailing blank line.
	        str.append("2007年1月4日制定・施行").append("\n");
	        str.append("2017年8月9日最終改訂").append("\n");
	        str.append("株式会社サンプル").append("\n");
	        str.append("代表取締役　山田 花子 ").append("\n");
			
			// Wrapping the activity in a ContextThemeWrapper applies MyDialogTheme to this dialog
			// only. setNeutralButton with a null listener just dismisses the dialog on tap.
			// setCanceledOnTouchOutside(false) is called on the dialog that show() returns, so
			// taps outside do not close it, while the back key still can.
			new AlertDialog.Builder( new ContextThemeWrapper(AboutActivity.this, R.style.MyDialogTheme) )
		        .setTitle("個人情報保護に関する方針")
		        .setMessage(str.toString())
		        .setNeutralButton("OK", null)
		        .show()
		        .setCanceledOnTouchOutside(false);
		}
	};
	
	/**
	 * Shows the terms of use in a modal dialog built the same way as the privacy dialog.
	 */
	OnClickListener termsListener = new OnClickListener()
	{
		
		public void onClick(View v)
		{
			// Clauses are numbered headings followed by parenthesised sub-items, one append per
			// line. The document ends with two date lines and no signature.
			final StringBuilder str = new StringBuilder();
			// The opening two paragraphs have no heading; numbering starts with the following
			// line, and a clause's own sub-list (clause 10) uses a second 1) style inside its
			// parenthesised items.
			str.append("幕末村を作ろうとは、株式会社サンプル(以下「当社」)が運営するサイト及びアプリです。ユーザー「利用規約（以下「本規約」という）」を以下の通り定めます。").append("\n");
			str.append("幕末村を作ろうは本規約に基づき運営され、幕末村を作ろうの各サービスの利用を希望し、かつ本規約に同意した方（以下「ユーザー」という）に対して各サービスを提供します。また、ユーザーは各サービスを利用したことにより、本規約の内容を承諾したものとみなします。").append("\n");
			str.append("1.本則の適用範囲および変更").append("\n");
			str.append("(1)本則は、全ての幕末村を作ろうの利用に関し適用されるものとします。").append("\n");
			str.append("(2)当社が必要と判断した場合には、ユーザーに通知することなくいつでも本規約の内容を改定することができるものとします。変更後の本規約の内容は本ページ上にアップロードされた時点より有効となります。ご利用の際には本ページに掲載されております最新の利用規約を参照してください。").append("\n");
			str.append("2.個人情報の考え方").append("\n");
			str.append("個人情報保護法に基づき、以下の通り個人情報保護ポリシーを制定いたします。").append("\n");
			str.append("(1)個人情報に関する法令及びその他の規範を遵守いたします。").append("\n");
			str.append("(2)収集した個人情報は、本サービス(幕末村を作ろう)でのみ利用いたします。").append("\n");
			str.append("(3)法令に定める場合を除き、個人情報を、本人の同意を得ることなく、第三者に提供いたしません。").append("\n");
			str.append("3.IDならびにパスワードの管理").append("\n");
			str.append("(1)ユーザーは、IDならびにパスワードの管理責任を負うものとします。").append("\n");
			str.append("(2)ユーザーによるIDならびにパスワードの管理不十分、使用上の過誤、第三者の使用等による損害はユーザーが負担するものとし、当社は一切責任を負わないものとします。").append("\n");
			str.append("(3)ユーザーは、IDならびにパスワードが第三者に使用されていることが判明した場合、直ちに当社にその旨連絡するとともに、当社からの指示がある場合にはこれに従うものとします。").append("\n");
			str.append("(4)ユーザーが、IDならびにパスワードを当社に無断で第三者に提供し、これを第三者が利用した場合、ユーザーに通知することなくアカウントを削除し、サービスの利用を禁止します。").append("\n");
			str.append("4.登録の削除").append("\n");
			str.append("当社は、ユーザーが以下のいずれかに該当すると判断した場合、ユーザーに通知することなくアカウントを削除し、サービスの利用を禁止することができるものとします。").append("\n");
			str.append("(1) 過去に本規約違反などによりユーザー登録の抹消処分を受けていることが判明した場合。").append("\n");
			str.append("(2) ユーザーが本規約に違反したと当社が判断した場合。").append("\n");
			str.append("5.設備等の準備").append("\n");
			str.append("(1)ユーザーは、携帯電話、通信機器、その他これらに付随して必要となる全ての機器の準備、設置、接続および設定、回線、利用契約の締結ならびに携帯電話サービス、インターネット接続サービスへの加入、その他ユーザー自身の利用する幕末村を作ろうのサービスを利用するために必要な準備を、ユーザー自身の費用と責任において行うものとします").append("\n");
			str.append("6.禁止事項").append("\n");
			str.append("ユーザーは幕末村を作ろうの利用にあたって以下の行為を行ってはならないものとします。").append("\n");
			str.append("(1)サービスまたはサービスに接続しているサーバーもしくはネットワークを妨害したり、混乱させたりすること、あるいはサービスに接続しているネットワークの使用条件、操作手順、諸規約、規定に従わないこと。").append("\n");
			str.append("(2)法令、裁判所の判決、決定もしくは命令、または法令上拘束力のある行政措置に違反すること。").append("\n");
			str.append("(3)公の秩序または善良の風俗を害するおそれのあること(過度に暴力的な表現、露骨な性的表現、その他反社会的な内容を含み他人に不快感を与える表現を投稿、掲載、公開、送信する行為などを含みます。)。").append("\n");
			str.append("(4)当社または第三者になりすますこと、または意図的に虚偽の情報を流布させること。").append("\n");
			str.append("(5)当社の事前の同意を得ずに営利を目的として本サービスを利用すること、異性との出会い、交際等を希望することが主な目的と認められること、その他本サービスが予定している利用目的と異なる目的で本サービスを利用すること。").append("\n");
			str.append("(6)反社会的勢力に対する利益供与その他協力すること。").append("\n");
			str.append("(7)宗教活動または宗教団体へ勧誘すること。").append("\n");
			str.append("(8)当社および利用者に無断で、利用者の個人情報、登録情報、利用履歴情報などを収集、開示または提供すること。").append("\n");
			str.append("(9)当社による本サービスの運営または他の利用者による本サービスの利用を妨害し、これらに支障を与えること。").append("\n");
			str.append("(10)サイト内に蓄積された情報を不正に書き換え、又は消去すること。").append("\n");
			str.append("(11)上記(1)から(10)のいずれかに該当する行為を援助または助長すること。").append("\n");
			str.append("(12)その他、当社が不適当と判断したこと。").append("\n");
			str.append("7.サービスの利用").append("\n");
			str.append("(1)ユーザーが幕末村を作ろうを利用する際は、その利用に関する一切の責任とリスク（不利益を被るなど）をユーザー自身が負担することを承知したうえで行うことに同意するものとします。").append("\n");
			str.append("(2)当社は、必要に応じてユーザーのサービスの利用に関する諸規定を作成し、利用の制約をする権利を保有しています。").append("\n");
			str.append("(3)当社は、ユーザーの通信内容やサービス上のコンテンツを削除することや、または保存しなかったことについて一切責任を負いません。").append("\n");
			str.append("8.サービスの変更等").append("\n");
			str.append("当社は、ユーザーに予告無くサービス内容を変更する場合があります。").append("\n");
			str.append("変更した場合にも、ユーザーに対しては一切責任を負わないものとします。").append("\n");
			str.append("9.当社の責任の免除").append("\n");
			str.append("(1)当社は、本サービスに起因して利用者に生じたあらゆる損害について一切の責任を負いません。ただし、本サービスに関する当社と利用者との間の契約(本規約を含みます。)が消費者契約法に定める消費者契約となる場合、本項の免責規定は適用されません。").append("\n");
			str.append("(2)前項ただし書に定める場合であっても、当社は、当社の過失(重過失を除きます。以下、本項において同じ。)による債務不履行または不法行為により利用者に生じた損害のうち特別な事情から生じた損害(当社または利用者が損害発生につき予見し、または予見し得た場合を含みます。)について一切の責任を負いません。また、当社の過失による債務不履行または不法行為により利用者に生じた損害の賠償は利用者から当該損害が発生した月に受領した利用料の額を上限とします。").append("\n");
			str.append("10.補償").append("\n");
			str.append("(1)以下に起因または関連して生じたすべてのクレームや請求については、ユーザーの費用と責任で解決するものとします。").append("\n");
			str.append("1)ユーザーの本規約違反").append("\n");
			str.append("2)ユーザーがサービス中に送信および発信したコンテンツ").append("\n");
			str.append("3)ユーザーによるサービスの利用、またはこれに関連した一切の行動").append("\n");
			str.append("4)ユーザーによる第三者の権利侵害").append("\n");
			str.append("(2)(1)のクレームや請求への対応に関連して当社に費用が発生した場合または賠償金等の支払いを行った場合については、ユーザーは当該費用および賠償金等(当社が支払った弁護士費用を含む)を負担するものとします。").append("\n");
			str.append("(3)ユーザーが他人の名誉を毀損した場合、プライバシー権を侵害した場合、許諾なく第三者の個人情報を開示した場合、著作権法（昭和45年法律第48号）に違反する行為を行った場合その他他人の権利を侵害した場合には、当該ユーザーは自身の責任と費用において解決しなければならず、当社は一切の責任を負いません。").append("\n");
			str.append("11.リンクの扱いについて").append("\n");
			str.append("第三者が、サービス上から他のウェブサイトやリソースへのリンクを提供することがありますが、当社はこれらの外部リソースの有用性に対して一切責任を負いません。").append("\n");
			str.append("ユーザーは、当該サイトやリソースの利用について、ユーザー自身の責任において行うものとします。").append("\n");
			str.append("12.財産権").append("\n");
			str.append("(1)ユーザーが送信および発信したものを含め、サービスのすべてのページに関する財産権は当社が所有しています。").append("\n");
			str.append("(2)サービスに関連して使用されるすべてのソフトウェアは、知的財産権に関する法令等により保護されている財産権および営業秘密を包含しています。").append("\n");
			str.append("(3)サービス内のコンテンツは、著作権法、商標法、意匠法等により保護されています。").append("\n");
			str.append("13.安全").append("\n");
			str.append("当社は、当ウェブサイトの安全の確保に全力を尽くしますが、それを保証することはできません。当ウェブサイトの安全を保つには、皆様のご協力が不可欠です。").append("\n");
			str.append("(1)当ウェブサイトで不正な商用メッセージ(迷惑メールなど)を投稿することはできません。").append("\n");
			str.append("(2)利用者は他の人のコンテンツまたは情報を収集することはできません。また、弊社から事前に許可を得ることなく、自動化された手段(情報収集ボット、ロボット、スパイダー、スクレーパーなど)を使用して、当ウェブサイトにアクセスすることはできません。").append("\n");
			str.append("(3)当ウェブサイトで、ピラミッド商法など、非合法なマルチ商法を行うことはできません。").append("\n");
			str.append("(4)ウイルスまたはその他の悪質なコードをアップロードしないものとします。").append("\n");
			str.append("(5)他の人のログイン情報を求めたり、他の人のアカウントにアクセスすることはできません。").append("\n");
			str.append("(6)他の利用者に対するいじめ、脅迫、嫌がらせに当たる行為は禁止します。").append("\n");
			str.append("(7)次のようなコンテンツを投稿することはできません。差別的、脅迫的、またはわいせつ的なコンテンツや、暴力を誘発するようなコンテンツ、ヌード、露骨な、あるいは根拠のない暴力の描写が含まれるコンテンツ。").append("\n");
			str.append("(8)適切な年齢制限を設けることなく、アルコール関連、出会い目的、またはその他の成人向けコンテンツ(広告を含む)を含む外部のアプリケーションを開発または運営することはできません。").append("\n");
			str.append("(9)当ウェブサイトを使用して、非合法な行為、誤解を招く行為、悪質な行為、差別的な行為を行わないものとします。").append("\n");
			str.append("(10)本規約または当社ポリシーの違反を助長または推奨しないものとします。").append("\n");
			str.append("14.準拠法、裁判管轄").append("\n");
			str.append("ウェブサイトの利用ならびに本利用規定の解釈および適用は、他に別段の定めのない限り、日本国法に準拠するものとします。また、このウェブサイトの利用に関わる全ての紛争については、他に別段の定めのない限り、東京地方裁判所を第一審の専属管轄裁判所とします。").append("\n");
			str.append("15.利用規約違反について").append("\n");
			str.append("ユーザーが、本利用規約に違反するような行為等を発見された場合には当社までご連絡ください。").append("\n");
			// These date lines are plain text in the message; nothing in the code reads or
			// compares them.
			str.append("2012年12月1日制定").append("\n");
			str.append("2017年1月4日最終改訂").append("\n");
			
	        // Same construction as the privacy dialog. The message can be far taller than the
	        // screen, and AlertDialog scrolls long message text itself. Only the title and the
	        // text differ between the two dialogs, so any change to the dialog behaviour has to be
	        // made in both listeners.
	        new AlertDialog.Builder( new ContextThemeWrapper(AboutActivity.this, R.style.MyDialogTheme) )
                .setTitle("利用規約")
                .setMessage(str.toString() )
                .setNeutralButton( "OK", null)
                .show()
                .setCanceledOnTouchOutside(false);
			
		}
	};

}
