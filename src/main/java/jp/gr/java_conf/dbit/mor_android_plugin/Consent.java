/*
 * Static entry points that either start a plugin screen or clear stored consent. Three methods put
 * their arguments into Intent extras and start ConsentActivity or StorageActivity. Where a
 * callback object and method are given, the started activity reports back to them. course_export
 * and course_import differ in the "type" extra and in whether a callback target is passed.
 */
package jp.gr.java_conf.dbit.mor_android_plugin;

import android.content.Context;
import android.content.Intent;

import com.google.ads.consent.ConsentInformation;

public class Consent {

	//consent同意ダイアログの表示
	public static void consent_exec(Context context,String objctname,String methodname){
		//Intentインスタンス生成
		Intent intent = new Intent(context, ConsentActivity.class);

		//Intentにデータ登録
		intent.putExtra("objctname",objctname);
		// These keys must match the ones ConsentActivity reads in onCreate, or that activity
		// finishes without calling back.
		intent.putExtra("methodname",methodname);

		//Activityを起動
		context.startActivity(intent);
	}

	//Consentの同意状態をリセットする
	public static void consent_reset(Context context){
		ConsentInformation consentInformation = ConsentInformation.getInstance(context);
		consentInformation.reset();
	}

	//コースデータの書き出し
	public static void course_export(Context context,String dir,int slot){
		//Intentインスタンス生成
		Intent intent = new Intent(context, StorageActivity.class);

		//Intentにデータ登録
		intent.putExtra("type","export");
		intent.putExtra("dir",dir);
		// slot is stored as an int extra, so the receiver has to read it back as an int.
		intent.putExtra("slot",slot);

		//Activityを起動
		context.startActivity(intent);
	}

	//コースデータの読み込み
	public static void course_import(Context context,String objctname,String methodname,String dir,int slot){
		//Intentインスタンス生成
		Intent intent = new Intent(context, StorageActivity.class);

		//Intentにデータ登録
		intent.putExtra("type","import");
		// Unlike export, import passes a callback target along with the type, dir and slot.
		intent.putExtra("objctname",objctname);
		intent.putExtra("methodname",methodname);
		intent.putExtra("dir",dir);
		intent.putExtra("slot",slot);

		//Activityを起動
		context.startActivity(intent);
	}
}
