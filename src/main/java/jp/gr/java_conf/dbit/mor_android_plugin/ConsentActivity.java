/*
 * Shows the ad consent form and reports the outcome to Unity as a number string. onCreate reads
 * the callback object and method names from the Intent. consent_exec asks the consent SDK for an
 * updated status, and for EEA or unknown locations it builds and loads a form whose listener shows
 * it once loaded. Every result goes through send_result, which sends a code and finishes the
 * activity: 0 failure, 1 personalized, 2 non-personalized, 3 outside the EEA.
 */
package jp.gr.java_conf.dbit.mor_android_plugin;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.unity3d.player.UnityPlayer;

import java.net.MalformedURLException;
import java.net.URL;

public class ConsentActivity extends Activity {
    //callback先1
    private String callback_objctname;
    //callback先2
    private String callback_methodname;
    //フォーム
    private ConsentForm consentForm;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //受け取ったIntentのオブジェクトと関数名を参照
        Bundle extras = getIntent().getExtras();
        // With no extras the activity closes without calling Unity, so the caller never gets a
        // result.
        if (extras != null) {
            callback_objctname = extras.getString("objctname");
            callback_methodname = extras.getString("methodname");

            //呼び出し先のメソッドを実行するトリガとなるメソッド
            consent_exec();
        } else {
            //存在しない場合
            finish();
        }
    }

    //同意情報を更新し、EEA圏なら同意フォームを表示する
    private void consent_exec(){
        String[] publisherIds = {"pub-0000000000000000"};
        ConsentInformation consentInformation = ConsentInformation.getInstance(ConsentActivity.this);
        // The update runs asynchronously: onCreate returns before either listener method runs, and
        // the activity stays open until send_result finishes it.
        consentInformation.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {
            @Override
            public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                // User's consent status successfully updated.

                // EEA圏（または不明）のユーザーかどうかを確認する
                ConsentInformation consentInformation = ConsentInformation.getInstance(ConsentActivity.this);
                if (consentInformation.isRequestLocationInEeaOrUnknown()) {
                    // Every case falls through to the same branch, so the form is loaded whatever
                    // the current status is.
                    switch (consentStatus) {
                        case UNKNOWN:
                        case PERSONALIZED:
                        case NON_PERSONALIZED:
                        default:
                            //同意状態に関わらずフォームを表示する
                            consentForm = makeConsentForm(ConsentActivity.this);
                            consentForm.load();
							break;
                    }
                }else{
                    //非EEA圏ユーザーの場合は設定の必要なし
                    send_result(3);
                }
            }

            // A failed update reports 0 before any form is built.
            @Override
            public void onFailedToUpdateConsentInfo(String errorDescription) {
                //通信エラー
                send_result(0);
            }

        });
    }

    //Unity側に結果を送信
    private void send_result(int result){
        //Unity側に返す結果値
        String result_values = String.valueOf(result);
        // The code travels as a string, so a result of 2 reaches the Unity method as "2".
        UnityPlayer.UnitySendMessage(callback_objctname, callback_methodname, result_values);

        //Activityを閉じる
        finish();
    }

    //同意フォームを作成する
    private ConsentForm makeConsentForm(Context context) {
        URL privacyUrl = null;
        try {
            privacyUrl = new URL("https://www.google.com/");
        } catch (MalformedURLException e) {
            e.printStackTrace();

            //失敗を返す
            send_result(0);
        }
        return new ConsentForm.Builder(context, privacyUrl)
                .withListener(new ConsentFormListener() {
                    @Override
                    public void onConsentFormLoaded() {
                        // Consent form loaded successfully.

                        //同意フォームを表示する
                        consentForm.show();
                    }

                    @Override
                    public void onConsentFormOpened() {
                        // Consent form was displayed.
                    }

                    // Only PERSONALIZED and NON_PERSONALIZED count as a choice; any other status,
                    // such as UNKNOWN, reports 0.
                    @Override
                    public void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefersAdFree) {
                        // Consent form was closed.

                        //結果を返す
                        switch (consentStatus) {
                            case PERSONALIZED:
                                send_result(1);
                                break;
                            case NON_PERSONALIZED:
                                send_result(2);
                                break;
                            default:
                                //それ以外は失敗扱い
                                send_result(0);
                                break;
                        }
                    }

                    // An error while loading or showing the form reports 0 and closes the
                    // activity.
                    @Override
                    public void onConsentFormError(String errorDescription) {
                        // Consent form error.

                        //結果を返す
                        send_result(0);
                    }
                })
                .withPersonalizedAdsOption()
                .withNonPersonalizedAdsOption()
                .build();
    }
}
