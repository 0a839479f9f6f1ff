/*
 * Supplies user-facing strings in Korean, English or Japanese, chosen by a language code kept in
 * private preferences, with the device locale as the fallback. Every getter goes through text,
 * which reads the stored code again on each call, so a changed preference applies to the next
 * lookup without any cached state. update picks one message from a fixed table by index, and
 * history returns release rows whose notes are resolved the same way.
 */
package app.obtedex.personal;

import android.content.Context;

import java.util.Locale;

/**
 * Final with only static methods and package-private, so it is reachable only from classes in this
 * package.
 */
final class Words {
    /**
     * Reads the "language" key from the private "signal" preferences file on every call; when the
     * key is absent, the default locale's language code is returned instead, e.g. "ja" on a device
     * set to Japanese.
     */
    static String lang(Context c) { return c.getSharedPreferences("signal", Context.MODE_PRIVATE).getString("language", Locale.getDefault().getLanguage()); }
    /**
     * Matching is on exact codes, so only "ko" and "ja" pick their own text; any other value, such
     * as "fr" or a region-qualified code like "ko-KR", falls through to English.
     */
    static String text(Context c, String ko, String en, String ja) { switch (lang(c)) { case "ko": return ko; case "ja": return ja; default: return en; } }
    static String library(Context c) { return text(c,"보관함","Library","ライブラリ"); }
    static String track(Context c) { return text(c,"저장된 항목","Saved item","保存済み項目"); }
    static String play(Context c) { return text(c,"재생","Play","再生"); }
    static String close(Context c) { return text(c,"닫기","Close","閉じる"); }
    static String error(Context c) { return text(c,"재생 연결에 실패했습니다. 연결을 확인하거나 원본 영상을 열어 주세요.","Playback connection failed. Check your connection or open the original video.","再生に接続できませんでした。通信を確認するか元の動画を開いてください。"); }
    static String downloading(Context c) { return text(c,"저장 중","Saving","保存中"); }
    static String saved(Context c) { return text(c,"저장 완료","Saved","保存済み"); }
    static String empty(Context c) { return text(c,"아직 저장한 항목이 없습니다. 사이트에서 곡을 선택하고 음원 저장을 눌러 주세요.","Nothing saved yet. Choose a track on the site and tap Save audio.","保存済みの項目はありません。サイトで曲を選び「音声を保存」を押してください。"); }
    static String remove(Context c) { return text(c,"삭제","Delete","削除"); }
    static String cancel(Context c) { return text(c,"취소","Cancel","キャンセル"); }
    static String home(Context c) { return text(c,"사이트","Site","サイト"); }
    static String reload(Context c) { return text(c,"새로고침","Reload","再読み込み"); }
    static String mediaControls(Context c) { return text(c,"음악 재생과 잠금화면 제어","Music and lock-screen controls","音楽再生・ロック画面の操作"); }
    static String offline(Context c) { return text(c,"사이트에 연결할 수 없습니다. 저장한 항목은 보관함에서 들을 수 있어요.","Cannot connect to the site. Saved items are available in your library.","サイトに接続できません。保存済みの項目はライブラリで再生できます。"); }
    static String videoUnavailable(Context c) { return text(c,"이 항목의 영상 재생을 열 수 없습니다. 음원은 계속 재생됩니다.","Video is unavailable for this item. Audio playback continues.","この項目の動画は開けません。音声の再生は続きます。"); }

    /**
     * i indexes the table below and must lie between 0 and 10; any other value throws
     * ArrayIndexOutOfBoundsException. For example, update(c, 2) on a Korean device returns the
     * Korean "latest version" message.
     */
    static String update(Context c, int i) {
        // Each row lists Korean, English and Japanese in the same order as text's parameters. The
        // table is rebuilt on every call, and callers rely on row positions, so inserting or
        // reordering a row shifts the meaning of every later index.
        String[][] rows = {
            {"업데이트","Update","更新"},{"새 버전 ↓","Update ↓","新バージョン ↓"},{"최신 버전입니다.","You have the latest version.","最新バージョンです。"},
            {"업데이트를 확인하지 못했습니다. 잠시 후 다시 시도해 주세요.","Could not check for updates. Please try again later.","更新を確認できませんでした。しばらくしてから再試行してください。"},
            {"기존 앱 위에 업데이트합니다. 보관함과 설정은 유지되며, 다운로드 후 Android 설치 화면에서 확인해 주세요.","Update over the existing app to keep your library and settings. After downloading, confirm the update in Android's installer.","既存のアプリを更新します。ライブラリと設定は保持されます。ダウンロード後、Androidのインストール画面で確認してください。"},
            {"업데이트 다운로드","Download update","更新をダウンロード"},{"업데이트 다운로드 중","Downloading update","更新をダウンロード中"},
            {"업데이트 파일을 확인하지 못했습니다. 설치하지 않았습니다. 다시 시도해 주세요.","The update could not be verified and was not installed. Please try again.","更新ファイルを確認できなかったため、インストールしていません。再試行してください。"},
            {"이번 업데이트를 설치하려면 다음 화면에서 이 앱의 설치 허용을 켜 주세요. 돌아오면 설치 확인 화면으로 이어집니다.","Allow this app to install the update on the next screen. Return here to continue to Android's installer.","次の画面でこのアプリからのインストールを許可してください。戻るとインストール確認に進みます。"},
            {"설정 열기","Open settings","設定を開く"},
            {"설치 화면을 열지 못했습니다. 사이트의 앱 페이지에서 새 APK를 받을 수 있습니다.","Could not open the installer. You can get the new APK from the site's App page.","インストール画面を開けませんでした。サイトのアプリページから新しいAPKをダウンロードできます。"}
        };
        // Only the column for the current language is returned; the other two strings in the row
        // are discarded.
        return text(c,rows[i][0],rows[i][1],rows[i][2]);
    }
    static String changes(Context c) { return text(c,"앱 변경사항","App changes","アプリの変更履歴"); }
    static String checkUpdate(Context c) { return text(c,"업데이트 확인","Check for updates","更新を確認"); }
    /**
     * Each row holds a date, a version label and notes already resolved to the current language,
     * so the first two columns read the same in every language. Notes are single strings that
     * separate bullet items with newline characters.
     */
    static String[][] history(Context c) {
        // Rows are ordered with the highest version label first.
        return new String[][]{
{"2026.11.10","0.1.3",text(c,"• 앱 플레이어는 자동 더빙 대신 영상의 원본 음성을 선택합니다. 별도로 고른 언어판은 해당 영상의 원본을 사용합니다.\n• 새로 저장하는 음원·영상에도 원본 음성을 적용합니다.\n• 이전에 더빙으로 저장된 파일은 그대로 남습니다. 원본으로 바꾸려면 보관함에서 해당 파일을 지운 뒤 다시 저장해 주세요.","• The app player uses the video's original audio instead of an automatic dub. Manually selected language versions keep their own original audio.\n• New audio and video downloads also use original audio.\n• Existing saved files are kept. If an older file contains a dub, remove that file from the library and save it again for original audio.","• アプリプレーヤーでは自動吹き替えではなく、動画のオリジナル音声を選択します。手動で選んだ言語版は、その動画の原音を使用します。\n• 新たに保存する音声・動画にもオリジナル音声を適用します。\n• 以前の保存ファイルは保持されます。吹き替えが入っている場合は、ライブラリからそのファイルを削除して再保存してください。")},
{"2026.11.10","0.1.2",text(c,"• 재생·저장 중 앱이 멈추는 현상을 줄였습니다.\n• 하트와 즐겨찾기를 앱에 보관하며, 업데이트 후에도 기존 기록이 이어집니다.\n• 음원·영상 저장에 병렬 다운로드를 적용했습니다. 지원하지 않는 서버에서는 일반 방식으로 저장합니다.\n• 앱 전용 변경사항을 추가했습니다.","• Reduced freezes during playback and saving.\n• Hearts and favorites are kept with this app and preserved when updating.\n• Audio and video saves use parallel downloads when the server supports them.\n• Added a separate app change log.","• 再生・保存中にアプリが固まる現象を軽減しました。\n• ハートとお気に入りをアプリに保存し、更新後も引き継ぎます。\n• 音声・動画の保存に並列ダウンロードを追加しました。非対応のサーバーでは通常の方式で保存します。\n• アプリ専用の変更履歴を追加しました。")},
{"2026.11.10","0.1.1",text(c,"• 스포 ON 설정에서 플레이어 안에 영상이 표시됩니다.\n• 알림창과 잠금화면에서 재생을 제어할 수 있습니다.\n• 앱에서 새 버전을 확인하고 업데이트할 수 있습니다.","• Video appears inside the player when spoilers are ON.\n• Control playback from notifications and the lock screen.\n• Check for and install new app versions from the app.","• スポイラーONではプレーヤー内に動画を表示します。\n• 通知とロック画面から再生を操作できます。\n• アプリ内で新しいバージョンを確認し、更新できます。")}
        };
    }
}
