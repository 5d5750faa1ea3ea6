/*
 * Shows a grid of up to six items to buy for a Codapay channel, turns a tap into a transaction
 * request, and passes the returned transaction string to the web payment screen. onCreate reads
 * the launch extras, builds the item list from string-array resources picked by channel, and
 * inflates the matching layout. A tap calls codapay, which builds an order ID and starts
 * RequestTxnThread. That thread posts the item data and reports back only through codapayHandler
 * messages, which show or hide the loading dialog and start AlteRioCodapayWebActivity on the main
 * thread. The launch bundle is reused when the web screen starts, so extras such as sandbox_key
 * carry through.
 */
package com.alterio.sdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;

import com.zensara.sdk.model.ItemInfo;
import com.alterio.sdk.data.UserInfo;
import com.alterio.sdk.gpPayUtil.PayConstant;
import com.alterio.sdk.gpPayUtil.PostAsync;
import com.alterio.sdk.util.HandlerMsg;
import com.alterio.sdk.util.LoadingDialog;
import com.alterio.sdk.util.ResourceUtil;
import com.alterio.sdk.util.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * codapay  Payment step one obtain Transaction ID 
 */
public class AlteRioCodapayActivity extends Activity implements View.OnClickListener{

	/**
	 * Extras from the launching intent, kept so toWebPage can add the txn and item and forward
	 * every other extra unchanged.
	 */
	private Bundle bundle = null;
	private Context mContext = null;
	private UserInfo mUserInfo = null;
	private String serverId = null;
	private String puid = null;
	private String gameCode = null;
	private String extraDate=null;
	private boolean sandbox = false;
	/**
	 * Picks both the resource set and layout in init, and the payType code sent with the request.
	 */
	private PayConstant.CodapyChannel mChannel=null;
	/**
	 * Parallel arrays read from resources; index i of each describes one item.
	 */
	private String[] itemCodes = null;
	private String[] itemNames = null;
	private String[] itemPrices = null;
	private ItemInfo mItemInfo = null;
	/**
	 * Stays null when any array is missing or empty, and then onClick ignores every tap, including
	 * the close button.
	 */
	private List<ItemInfo> itemInfos = null;
	private String codapayTxnUrl = null;
	private String codapayTxnUrlSandbox = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Order matters: getIntentParam sets mChannel and mContext, which the next two steps
		// branch on; an exception skips the remaining steps and is only printed.
		try{
		getIntentParam();
		initDataForArray();
		initView();
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	@SuppressLint("HandlerLeak")
	private Handler codapayHandler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// SHOWING shows the loading dialog, HIDELODING hides it and TOWEB carries the txn string in msg.obj
			// to open the web page; the worker thread posts these so UI work stays on the main
			// thread.
			case HandlerMsg.CODAPAY_MSG_SHOWING:
				LoadingDialog.show(AlteRioCodapayActivity.this);
				break;

			case HandlerMsg.CODAPAY_MSG_HIDELODING:
				LoadingDialog.hideLoading();
				break;

			case HandlerMsg.CODAPAY_MSG_TOWEB:
				String txn=(String) msg.obj;
				Utils.showLogD(AlteRioSDK.isDebug, "=======get the txn :"+txn);
				toWebPage(txn);
				break;

			default:
				break;
			}
		}

	};
	@Override
	public void onClick(View v) {
		// The six item view IDs map in order to list positions 0 to 5; the close ID clears the
		// selection and finishes.
		if(itemInfos!=null&&itemInfos.size()>0){
			int id = v.getId();
			// Cleared first so a click on any other view starts no request.
			mItemInfo = null;
			if (id == ResourceUtil.getId(mContext, "ddl_codaday_pay_item_1")) {
				mItemInfo = itemInfos.get(0);
			} else if (id == ResourceUtil.getId(mContext, "ddl_codaday_pay_item_2")) {
				mItemInfo = itemInfos.get(1);
			} else if (id == ResourceUtil.getId(mContext, "ddl_codaday_pay_item_3")) {
				mItemInfo = itemInfos.get(2);
			} else if (id == ResourceUtil.getId(mContext, "ddl_codaday_pay_item_4")) {
				mItemInfo = itemInfos.get(3);
			} else if (id == ResourceUtil.getId(mContext, "ddl_codaday_pay_item_5")) {
				mItemInfo = itemInfos.get(4);
			} else if (id == ResourceUtil.getId(mContext, "ddl_codaday_pay_item_6")) {
				mItemInfo = itemInfos.get(5);
			} else if (id == ResourceUtil.getId(mContext, "ddl_pay_codapay_close")) {
				mItemInfo = null;
				finish();
			}
			
			if(mItemInfo!=null){
				codapay(mItemInfo);
			}
		}
	}

	/**
	 * codapay  goto generate txn
	 */
	@SuppressLint("SimpleDateFormat") private void codapay(ItemInfo itemInfo){
		// With no item, either URL, or channel missing, the tap does nothing and no loading dialog
		// appears.
		if(itemInfo!=null&&codapayTxnUrl!=null&&codapayTxnUrlSandbox!=null&&mChannel!=null){
			// show loading
			codapayHandler.sendEmptyMessage(HandlerMsg.CODAPAY_MSG_SHOWING);
			// sandboxInt goes into the order ID as 1 in release and 0 in sandbox; sandbox also
			// selects the sandbox URL.
			int sandboxInt=1;
			String txnUrl=codapayTxnUrl;
			if(sandbox){
				sandboxInt=0;
				txnUrl=codapayTxnUrlSandbox;
			}
			int payType=1;
			//DCB=1;ATM=220;Alfamart=221
			switch (mChannel) {
			case DCB:
				payType=1;
				break;
			case ATM:
				payType=220;
				break;
			case ALFAMART:
				payType=221;
				break;
			default:
				break;
			}
			// puid is re-read from the user info on every request and stored in the field as well.
			puid=mUserInfo.getUserId();
			long dataTime=System.currentTimeMillis() ;
			// Example: gameCode "g1", extraDate "s2", puid "u3", time 12345, release gives
			// "g1_a_s2_u3_12345_1".
			String orderID=gameCode+"_a_"+extraDate+"_"+puid+"_"+dataTime+"_"+sandboxInt;
			Utils.showLogD(AlteRioSDK.isDebug, "codapay paytxnurl:"+txnUrl+"== orderId:"+orderID+"===pay type:"+payType);
			// The post runs on a worker thread so the blocking wait in run stays off the main
			// thread.
			RequestTxnThread requestTxnThread=new RequestTxnThread(itemInfo,payType,orderID,txnUrl,puid);
			requestTxnThread.start();
		}
	}

	private void toWebPage(String txn){
		// These two keys are what AlteRioCodapayWebActivity.getIntentParam reads back.
		bundle.putString("codapay_txn_key", txn);
		// mItemInfo is the item from the most recent tap, read here on the main thread when the
		// TOWEB message arrives.
		bundle.putSerializable("codapay_item_key", mItemInfo);
		Intent intent = new Intent();
		intent.setClass(this, AlteRioCodapayWebActivity.class);
		intent.putExtras(bundle);
		startActivity(intent);
	}

	/**
	 * Resources and IDs are resolved against the SDK singleton's context, not this activity. A
	 * missing codapay_channel_key makes mChannel.toString() throw, which onCreate catches.
	 */
	private void getIntentParam() {
		mContext = AlteRioSDK.getInstance().getContext();
		bundle = getIntent().getExtras();
		mUserInfo = (UserInfo) bundle.getSerializable("userinfo_key");
		serverId = bundle.getString("server_id_key");
		gameCode = bundle.getString("game_code_key");
		extraDate = bundle.getString("extra_date_key");
		sandbox = bundle.getBoolean("sandbox_key");
		mChannel=(PayConstant.CodapyChannel)(bundle.getSerializable("codapay_channel_key"));
		Utils.showLogD(AlteRioSDK.isDebug, "codapay pay mChannel:"+mChannel.toString());
	}

	private void initDataForArray() {
		Utils.showLogD(AlteRioSDK.isDebug, "initDataForArray");
		// Falls back to the SDK's context field when getContext returns null.
		Context context = mContext;
		if (context == null) {
			context = AlteRioSDK.getInstance().context;
		}
		
		// DCB reads the codapaymobile arrays; every other channel reads the codapay arrays.
		if(PayConstant.CodapyChannel.DCB.equals(mChannel)){
			itemCodes = context.getResources().getStringArray(
					ResourceUtil.getStringArray(context, "ddl_codapaymobile_pay_item_code"));

			itemNames = context.getResources().getStringArray(
					ResourceUtil.getStringArray(context, "ddl_codapaymobile_pay_item_name"));

			itemPrices = context.getResources().getStringArray(
					ResourceUtil.getStringArray(context, "ddl_codapaymobile_pay_item_price"));
			
		}else{
			itemCodes = context.getResources().getStringArray(
					ResourceUtil.getStringArray(context, "ddl_codapay_pay_item_code"));
			itemNames = context.getResources().getStringArray(
					ResourceUtil.getStringArray(context, "ddl_codapay_pay_item_name"));
			itemPrices = context.getResources().getStringArray(
					ResourceUtil.getStringArray(context, "ddl_codapay_pay_item_price"));
			
		}
		
		codapayTxnUrl = context.getResources().getString(
		ResourceUtil.getStringId(context, "ddl_codapay_txnid_release_url"));
		codapayTxnUrlSandbox = context.getResources().getString(
		ResourceUtil.getStringId(context, "ddl_codapay_txnid_sandbox_url"));

		// Leaves itemInfos null on a missing or empty array, which disables onClick.
		if (itemCodes == null || itemNames == null || itemPrices == null || itemCodes.length < 1 || itemNames.length < 1 || itemPrices.length < 1) {
			return;
		}
		itemInfos = new ArrayList<ItemInfo>();
		// Length is driven by itemCodes, so names and prices are indexed with the same i. Prices
		// parse as doubles, e.g. "15000" becomes 15000.0.
		for (int i = 0; i < itemCodes.length; i++) {
			ItemInfo item = new ItemInfo(itemCodes[i], itemNames[i], Double.parseDouble(itemPrices[i]),
					(short) 0);
			itemInfos.add(item);
		}
	}

	private void initView() {
		Utils.showLogD(AlteRioSDK.isDebug, "initView");
		Context context = mContext;
		if (context == null) {
			context = AlteRioSDK.getInstance().context;
		}
		View view = null;
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Same DCB test as initDataForArray, so the layout always matches the loaded item set.
		if(PayConstant.CodapyChannel.DCB.equals(mChannel)){
			view = inflater.inflate(ResourceUtil.getLayoutId(context, "ddl_codapaymobile_pay"), null);
		}else{
			view = inflater.inflate(ResourceUtil.getLayoutId(context, "ddl_codapay_pay"), null);
		}
		setContentView(view);
		// Each findViewById result is used directly, so both layouts must contain all seven of
		// these IDs.
		view.findViewById(ResourceUtil.getId(context, "ddl_codaday_pay_item_1")).setOnClickListener(this);
		view.findViewById(ResourceUtil.getId(context, "ddl_codaday_pay_item_2")).setOnClickListener(this);
		view.findViewById(ResourceUtil.getId(context, "ddl_codaday_pay_item_3")).setOnClickListener(this);
		view.findViewById(ResourceUtil.getId(context, "ddl_codaday_pay_item_4")).setOnClickListener(this);
		view.findViewById(ResourceUtil.getId(context, "ddl_codaday_pay_item_5")).setOnClickListener(this);
		view.findViewById(ResourceUtil.getId(context, "ddl_codaday_pay_item_6")).setOnClickListener(this);
		view.findViewById(ResourceUtil.getId(context, "ddl_pay_codapay_close")).setOnClickListener(this);
	}

	/**
	 * Holds copies of the request values taken at tap time, so a later tap cannot change a request
	 * already running.
	 */
	private class RequestTxnThread extends Thread {

		private ItemInfo itemInfo;
		private int payType = 1;
		private String orderId;
		private String txnIdUrl;
		private String puid;
		public RequestTxnThread(ItemInfo itemInfo,int payType,String orderId,String txnIdUrl,String puid){
			this.itemInfo=itemInfo;
			this.payType=payType;
			this.orderId=orderId;
			this.txnIdUrl=txnIdUrl;
			this.puid=puid;
		}

		@Override
		public void run() {
			super.run();
			// A null item only hides the dialog that codapay showed.
			if(itemInfo==null){
				codapayHandler.sendEmptyMessage(HandlerMsg.CODAPAY_MSG_HIDELODING);
			}else{
				try{
					// Example: name "Gems", code "c1", price 15000.9 gives price=15000 (the int
					// cast truncates), type is always 1, then orderid, paytype and user_id. Values
					// are inserted without URL encoding.
					String postData=String.format("name=%s&code=%s&price=%s&type=%s&orderid=%s&paytype=%s&user_id=%s",
							itemInfo.getName(),
							itemInfo.getCode(),String.valueOf((int)itemInfo.getPrice()),
							1,orderId,payType,puid);
					Utils.showLogD(AlteRioSDK.isDebug, "codapay pay url:"+txnIdUrl+"===postData:"+postData);
					if(txnIdUrl!=null){
						PostAsync postAsync=new PostAsync();
						postAsync.setUri(txnIdUrl);
						postAsync.setPostData(postData);
						// get() blocks this worker thread until the post finishes, and the whole
						// result string becomes the txn.
						String resultApi =postAsync.execute().get();
						Utils.showLogD(AlteRioSDK.isDebug, "codapay pay postAsync result:"+txnIdUrl+"===postData:"+postData);
						//step2: get Transaction ID ,goto web page to codapay pay
						Message msg=new Message();
                        // TOWEB is queued before HIDELODING, so the web page is started before the loading
                        // dialog is hidden.
                        msg.what=HandlerMsg.CODAPAY_MSG_TOWEB;
                        msg.obj=resultApi;
                        codapayHandler.sendMessage(msg);
                        codapayHandler.sendEmptyMessage(HandlerMsg.CODAPAY_MSG_HIDELODING);
					}
					
				}catch(Exception e){
					// On any failure only the dialog is hidden, and the user stays on the item
					// screen.
					Utils.showLogD(true, "codapay pay postAsync Exception:"+e.getMessage());
					codapayHandler.sendEmptyMessage(HandlerMsg.CODAPAY_MSG_HIDELODING);	
				}	
			}
		}
	}
}
