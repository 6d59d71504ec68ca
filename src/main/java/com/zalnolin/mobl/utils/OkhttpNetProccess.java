package com.zalnolin.mobl.utils;

import android.content.Context;

import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.HttpUrl;
import com.squareup.okhttp.Request;
import com.zalnolin.fmslib.FMSDevice;
import com.zalnolin.mobl.catalog.AccountClass;
import com.zalnolin.mobl.target.BaseTargetFactory;
import com.zalnolin.mobl.target.config.ConfigFactory;

/**
 * Builds the requests to the catalog server (ConfigFactory.getCatalogUrl(), which ends with "/").
 * Every action is a form-encoded POST to <catalog url><action>; the product list is a GET of
 * <catalog url>products. Each request carries the device and app fields subscription_id, lang, os,
 * git_commitid and app_version, like AuthenticateNetworkManager's authenticate-account request.
 * Actions done for the signed-in account also send its authen_token.
 */
public class OkhttpNetProccess {

    private static OkhttpNetProccess mInstance;

    private final Context mContext;

    private OkhttpNetProccess(Context context) {
        mContext = context.getApplicationContext();
    }

    public static synchronized OkhttpNetProccess getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new OkhttpNetProccess(context);
        }
        return mInstance;
    }

    private String catalogUrl() {
        return ConfigFactory.getInstance(mContext).getCatalogUrl();
    }

    private String language() {
        return mContext.getResources().getConfiguration().locale.getLanguage();
    }

    private String authenToken() {
        return AccountClass.getInstance(mContext).getAuthen_token();
    }

    private FormEncodingBuilder form() {
        return new FormEncodingBuilder()
                .add("subscription_id", FMSDevice.getSubscriptionId())
                .add("lang", language())
                .add("os", "androidos")
                .add("git_commitid", BaseTargetFactory.getInstance().getTargetConfig().getApp_commit())
                .add("app_version", ApplicationVersionController.getInstance().getCurrentVersionName());
    }

    private Request post(String action, FormEncodingBuilder form) {
        return new Request.Builder().url(catalogUrl() + action).post(form.build()).build();
    }

    /**
     * The product list of the catalog, with the signed-in account's licence fields when a token
     * is held. Replies {"catalog":{"categories":[…],"products":[…]}}.
     */
    public HttpUrl getProductsUrl() {
        HttpUrl.Builder url = HttpUrl.parse(catalogUrl() + "products").newBuilder()
                .addQueryParameter("subscription_id", FMSDevice.getSubscriptionId())
                .addQueryParameter("lang", language())
                .addQueryParameter("os", "androidos")
                .addQueryParameter("git_commitid", BaseTargetFactory.getInstance().getTargetConfig().getApp_commit())
                .addQueryParameter("app_version", ApplicationVersionController.getInstance().getCurrentVersionName());
        if (authenToken().length() > 0) {
            url.addQueryParameter("authen_token", authenToken());
        }
        return url.build();
    }

    /** Replies {"success":1,"authen_token":…}. */
    public Request AuthenticateAccount(String accountId, String password) {
        return post("authenticate-account", form().add("account_id", accountId).add("password", password));
    }

    public Request CreateAccount(String accountId, String password) {
        return post("create-account", form().add("account_id", accountId).add("password", password));
    }

    public Request resetPasswordAccount(String accountId) {
        return post("reset-password", form().add("account_id", accountId));
    }

    /** Replies {"success":1,"info":{…},"country_codes":[…],"country_names":{…},"state_names":{…}}. */
    public Request GetAccountInfo(String authenToken) {
        return post("get-account-info", form().add("authen_token", authenToken));
    }

    /** Field names as in the "info" of get-account-info. */
    public Request UpdateAccountInfo(String name, String address1, String address2, String city,
                                     String zipCode, String cardNumber, String cardExpYear,
                                     String cardExpMonth, String cardSecurityCode,
                                     String countryCode, String stateCode) {
        return post("update-account-info", form()
                .add("authen_token", authenToken())
                .add("name", name)
                .add("address1", address1)
                .add("address2", address2)
                .add("city", city)
                .add("zip_code", zipCode)
                .add("card_number", cardNumber)
                .add("card_exp_year", cardExpYear)
                .add("card_exp_month", cardExpMonth)
                .add("card_security_code", cardSecurityCode)
                .add("country_code", countryCode)
                .add("state_code", stateCode));
    }

    /** productId is the catalog "id" of the product. Replies {"success":1,"product":{…}}. */
    public Request BuyProduct(String productId) {
        return post("buy-product", form().add("authen_token", authenToken()).add("product_id", productId));
    }

    /** Replies {"success":1,"product":{…}}. */
    public Request TryProduct(String productId) {
        return post("try-product", form().add("authen_token", authenToken()).add("product_id", productId));
    }

    /** Replies {"success":1,"product":{…}}. */
    public Request Auto_renewProduct(String productId, boolean autoRenew) {
        return post("auto-renew-product", form().add("authen_token", authenToken())
                .add("product_id", productId).add("auto_renew", autoRenew ? "1" : "0"));
    }

    /** Replies {"success":1,"product":{…}}. */
    public Request BuyProductbySerial(String serialNumber) {
        return post("buy-product-by-serial", form().add("authen_token", authenToken())
                .add("serial_number", serialNumber));
    }

    /** Looks up the catalog id of a component. Replies {"success":"1","ids":{"id":…}}. */
    public Request PostIdentifiers(String pdavUniqueId) {
        return post("identifiers", form().add("pdav-uniqueid", pdavUniqueId));
    }

    /** id is the catalog id given by PostIdentifiers. Replies {"success":"1"}. */
    public Request disableComponentWithIdentifier(String id) {
        return post("disable-component", form().add("id", id));
    }
}
