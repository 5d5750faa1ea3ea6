/*
 * Shows the payment channels named in the channel_key extra as image rows and opens the pay screen
 * for the tapped one. onCreate reads the extras, builds one row map per known channel with a
 * SimpleAdapter over them, then inflates the layout and attaches that adapter. A row tap maps the
 * row back to its channel name and starts the Google, Codapay or UniPin activity with the same
 * extras bundle, the Codapay one with a channel value added.
 */
package com.alterio.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.alterio.sdk.gpPayUtil.PayConstant;
import com.alterio.sdk.util.ResourceUtil;
import com.alterio.sdk.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AlteRioPaywaySwitchActivity extends Activity {
	// intent参数
	private Bundle bundle = null;
	private Context mContext = null;
	private ImageView close = null;
	private ListView channelList = null;
	/**
	 * Unknown names are dropped from items, so a row's position in items need not match its index
	 * here.
	 */
	private ArrayList<String> channels = null;
	private SimpleAdapter channelListAdapter = null;
	private List<Map<String, Object>> items = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// A window feature must be requested before content is set, which happens later in
		// initView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		// initData must come first: initView attaches the list adapter only when initData has
		// built it.
		try {
			// 1获得intent参数
			getIntentParam();
			// 2初始化数组默认数据
			initData();
			// 3跳转界面
			initView();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void getIntentParam() {
		bundle = getIntent().getExtras();
		mContext = AlteRioSDK.getInstance().getContext();
		// Null when the key is absent; initData then builds an empty row list.
		channels = bundle.getStringArrayList("channel_key");
	}

	private void initData() {
		try {
			// Only the five known channel names get a row; each row keeps its channel's name.
			if (items == null || items.size() <= 0) {
				items = new ArrayList<Map<String, Object>>();
				if (channels != null) {
					// For example, channels ["unipin", "paypal", "google"] give two rows, unipin
					// then google, because "paypal" sets no flag.
					for (int i = 0; i < channels.size(); i++) {
						Map<String, Object> item = new HashMap<String, Object>();
						boolean knownChannel = false;
						if (channels.get(i).equals("google")) {
							item.put("TXT_IMG", ResourceUtil.getDrawableId(
									mContext, "ddl_pay_txt_google"));
							knownChannel = true;
						} else if (channels.get(i)
								.equals("codapaynormal")) {
							item.put("TXT_IMG", ResourceUtil.getDrawableId(
									mContext, "ddl_pay_txt_cp_normal"));
							knownChannel = true;
						} else if (channels.get(i)
								.equals("codapayatm")) {
							item.put("TXT_IMG", ResourceUtil.getDrawableId(
									mContext, "ddl_pay_txt_cp_atm"));
							knownChannel = true;
						} else if (channels.get(i)
								.equals("codapayalfamart")) {
							item.put("TXT_IMG", ResourceUtil.getDrawableId(
									mContext, "ddl_pay_txt_cp_alfamart"));
							knownChannel = true;
						} else if (channels.get(i)
								.equals("unipin")) {
							item.put("TXT_IMG", ResourceUtil.getDrawableId(
									mContext, "ddl_pay_txt_unipin"));
							knownChannel = true;
						}

						item.put("CHANNEL", channels.get(i));
						if (knownChannel)
							items.add(item);
					}
				}
			}
			// Only TXT_IMG is bound to the ddl_pay_switch_txt view; CHANNEL stays in the map for
			// the click lookup.
			channelListAdapter = new SimpleAdapter(
					mContext,
					items,
					ResourceUtil.getLayoutId(mContext, "ddl_pay_switch_list_adapt"),
					new String[] { "TXT_IMG" },
					new int[] { ResourceUtil.getId(mContext,
							"ddl_pay_switch_txt") });
			channelListAdapter.notifyDataSetChanged();
		} catch (Exception e) {
			// On failure the screen finishes, and initView still runs but finds no adapter to
			// attach.
			Utils.showLogD(true,
					"switch page is error:" + e.getMessage());
			finish();
		}

	}

	private void initView() {
		Context context = mContext == null ? AlteRioSDK.getInstance().context
				: mContext;
		// 得到LayoutInflater实例
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService("layout_inflater");

		View view = inflater.inflate(
				ResourceUtil.getLayoutId(mContext, "ddl_payswitch"), null);
		setContentView(view);
		// The layout must declare this view as an ImageView for the cast to succeed.
		close = (ImageView) view.findViewById(ResourceUtil.getId(
				context, "ddl_pay_switch_close"));
		channelList = (ListView) view.findViewById(ResourceUtil.getId(
				context, "ddl_pay_switch_list"));
		close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		/**
		 *  根据不同的渠道不同的服务
		 *  不同的服务可能在其他页面启动
		 */
		if (channelListAdapter != null) {
			channelList.setAdapter(channelListAdapter);
			channelList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// the tapped row's channel, by its place in channels
					position = channels.indexOf(items.get(position).get("CHANNEL"));
					// With the example list above, tapping row 1 reads CHANNEL "google", indexOf
					// gives 2, and channels.get(2) selects googlePay.
					if (channels.get(position).equals("google")) {
						googlePay();
					} else if (channels.get(position)
							.equals("codapaynormal")) {
						codePay(PayConstant.CodapyChannel.DCB);
					} else if (channels.get(position)
							.equals("codapayatm")) {
						codePay(PayConstant.CodapyChannel.ATM);
					} else if (channels.get(position)
							.equals("codapayalfamart")) {
						codePay(PayConstant.CodapyChannel.ALFAMART);
					} else if (channels.get(position)
							.equals("unipin")) {
						unipinPay();
					}
				}
			});
		}
	}

	/**
	 * 启动google界面
	 */
	private void googlePay() {
		// The whole launching bundle is forwarded, so the next screen reads the same extras keys.
		if (bundle != null) {
			Intent intent = new Intent(this, AlteRioGooglePayActivity.class);
			intent.putExtras(bundle);
			startActivity(intent);
		}
	}

	/**
	 * 启动codapay界面
	 */
	private void codePay(PayConstant.CodapyChannel channel) {
		if (bundle != null) {
			Intent intent = new Intent(this, AlteRioCodapayActivity.class);
			// The channel is written into the shared bundle, so it stays there for later taps and
			// the next codePay call replaces it.
			bundle.putSerializable("codapay_channel_key", channel);
			intent.putExtras(bundle);
			startActivity(intent);
		}
	}

	/**
	 * 启动unipin界面
	 */
	private void unipinPay() {
		if (bundle != null) {
			Intent intent = new Intent(this, AlteRioUnipinActivity.class);
			intent.putExtras(bundle);
			startActivity(intent);
		}
	}

}
