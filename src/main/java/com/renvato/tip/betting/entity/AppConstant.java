/*
 * Names the Parse classes and fields that the app queries and saves, the fixed strings stored in
 * the type and os fields, the billing key, and the preference keys that AppInstance reads. Each
 * name is spelled once here, so queries and saves agree. These names must also match the literal
 * field names that the tests write through the REST API in AppTestCase and DrawerTest.
 */
package com.renvato.tip.betting.entity;

/**
 * The Parse class and field names, the fixed values stored in them, and the app's keys.
 */
public class AppConstant {
    public static final String STARTAPP_ID = "200000000";
    // The app's Google Play licence key goes here. This placeholder is no key, so no purchase
    // signature verifies; an empty one would make the billing library skip the check.
    public static final String BILLING_KEY = "GOOGLE_PLAY_LICENCE_KEY";

    // Preference keys of the values that SplashScreen copies from ParseConfig
    public static final String UDKEY_BOOL_ANDROID_SHOW_TEAM_LOGO = "AndroidShowTeamLogo";
    /**
     * AppInstance.isShowTeamLogo hides the logos when this build's version code equals the int
     * stored under this key; when nothing is stored, the value reads as 0.
     */
    public static final String UDKEY_INT_ANDROID_LOGO_HIDE_VERSION_CODE = "BettingHideLogoVersionCode";

    /**
     * These are the fields of one tip, and AppTestCase.match fills every one of them.
     */
    public static final String OBJECT_MATCH_CLASS = "Match";
    public static final String OBJECT_MATCH_ID = "objectId";
    /**
     * The type field holds one of the two values that follow.
     */
    public static final String OBJECT_MATCH_TYPE = "type";
    public static final String OBJECT_MATCH_TYPE_FREE = "Free";
    public static final String OBJECT_MATCH_TYPE_VIP = "Vip";
    public static final String OBJECT_MATCH_DATE = "date";
    public static final String OBJECT_MATCH_LEAGUE = "league";
    public static final String OBJECT_MATCH_HOME_TEAM = "homeTeam";
    public static final String OBJECT_MATCH_AWAY_TEAM = "awayTeam";
    public static final String OBJECT_MATCH_HOME_LOGO = "homeLogo";
    public static final String OBJECT_MATCH_AWAY_LOGO = "awayLogo";
    public static final String OBJECT_MATCH_HOME_FORM = "homeForm";
    public static final String OBJECT_MATCH_AWAY_FORM = "awayForm";
    public static final String OBJECT_MATCH_TIPINFO = "tipInfo";
    public static final String OBJECT_MATCH_PICKTEAM = "pickTeam";
    public static final String OBJECT_MATCH_RATE = "rate";
    public static final String OBJECT_MATCH_PRICE = "price";

    /**
     * These are the gold packages sold through Play. The identifier is the product id sent to the
     * billing service, gold is the amount credited, and money is the price, shown as "$" plus the
     * number. DrawerTest expects the rows in ascending sort order.
     */
    public static final String OBJECT_PURCHASE_CLASS = "Purchase";
    public static final String OBJECT_PURCHASE_NAME = "name";
    public static final String OBJECT_PURCHASE_IDENTIFIER = "identifier";
    public static final String OBJECT_PURCHASE_GOLD = "gold";
    public static final String OBJECT_PURCHASE_MONEY = "money";
    public static final String OBJECT_PURCHASE_SORT = "sort";

    /**
     * Each Transaction records one movement of a user's gold. DrawerTest expects a charge whose
     * cash and gold equal the package's money and gold, and a refund with both values negated, for
     * example -2 and -100.
     */
    public static final String OBJECT_TRANSACTION_CLASS = "Transaction";
    public static final String OBJECT_TRANSACTION_USER = "user";
    public static final String OBJECT_TRANSACTION_MATCH = "match";
    public static final String OBJECT_TRANSACTION_TYPE = "type";
    public static final String OBJECT_TRANSACTION_TYPE_PURCHASE = "purchase";
    public static final String OBJECT_TRANSACTION_TYPE_CHARGE = "charge";
    public static final String OBJECT_TRANSACTION_TYPE_REFUND = "refund";
    public static final String OBJECT_TRANSACTION_OSTYPE = "osType";
    public static final String OBJECT_TRANSACTION_OSTYPE_ANDROID = "android";
    public static final String OBJECT_TRANSACTION_CASH = "cash";
    public static final String OBJECT_TRANSACTION_GOLD = "gold";
    public static final String OBJECT_TRANSACTION_ORDERID = "orderId";
    public static final String OBJECT_TRANSACTION_PURCHASEINFO = "purchaseInfo";

    /**
     * These are ad settings rows, filtered by os; AppInstance keeps the fetched list.
     */
    public static final String OBJECT_ADVERTISE_CLASS = "Advertise";
    public static final String OBJECT_ADVERTISE_OS = "os";
    public static final String OBJECT_ADVERTISE_OS_ANDROID = "android";
    public static final String OBJECT_ADVERTISE_TYPE = "type";
    public static final String OBJECT_ADVERTISE_RATE = "rate";
    public static final String OBJECT_ADVERTISE_ADMOBID = "admobId";

    /**
     * These fields sit on the Parse user. A missing gold field gets written as 0, and a user whose
     * isBlock is true is refused a purchase, as DrawerTest checks.
     */
    public static final String OBJECT_USER_NAME = "name";
    public static final String OBJECT_USER_GOLD = "gold";
    public static final String OBJECT_USER_ISBLOCK = "isBlock";
}
