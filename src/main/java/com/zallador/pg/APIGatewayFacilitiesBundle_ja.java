/*
 * Holds Japanese display names for the 37 facility codes of the base bundle. ResourceBundle uses
 * it for the ja locale and as the parent of the ja_JP bundle during lookup.
 */
package com.zallador.pg;

import java.util.ListResourceBundle;

public class APIGatewayFacilitiesBundle_ja extends ListResourceBundle {

    /**
     * Returns the static array as-is for ListResourceBundle to index.
     */
    public Object[][] getContents() {
        return contents;
    }

    /**
     * Product names and acronyms such as CentraSite, WebSocket, IAM, MEN and CACHE stay in Latin
     * script, and the value for 0101 keeps a trailing space.
     */
    static final Object[][] contents = {
            {"0001", "サービス管理"},
            {"0002", "ポリシー管理"},
            {"0003", "アプリケーション管理"},
            {"0004", "エイリアスの管理"},
            {"0005", "管理"},
            {"0006", "パッケージ管理"},
            {"0007", "ポータル設定"},
            {"0008", "プラン管理"},
            {"0011", "プロモーション管理"},
            {"0012", "キャッシュ"},
            {"0013", "外部設定"},
            {"0014", "データ管理"},
            {"0030", "CentraSite の展開"},
            {"0051", "サービス管理 - CACHE"},
            {"0052", "ポリシー管理 - CACHE"},
            {"0053", "アプリケーション管理 - CACHE"},
            {"0054", "エイリアス - CACHE"},
            {"0055", "管理 - CACHE"},
            {"0101", "リスナーの転送 "},
            {"0102", "IAM (Identity and Access Management)"},
            {"0103", "ペイロード処理中"},
            {"0104", "ルーティング"},
            {"0105", "応答処理"},
            {"0150", "ゲートウェイ IS"},
            {"0200", "監視とイベント通知 (MEN)"},
            {"0201", "MEN - ランタイム"},
            {"0202", "MEN - アラート"},
            {"0203", "MEN - キャッシュ"},
            {"0204", "MEN - 間隔処理"},
            {"0205", "MEN - イベント"},
            {"0206", "MEN - プロセッサ"},
            {"0207", "MEN - リーダー"},
            {"0300", "ゲートウェイ共通"},
            {"0600", "インポート/エクスポート"},
            {"0700", "WebSocket ランタイム"},
            {"0800", "承認"},
            {"0900", "ローカルログの宛先"}


    };

}
