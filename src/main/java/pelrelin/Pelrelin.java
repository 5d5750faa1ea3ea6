/*
 * Unity-callable entry points whose bodies only write fixed messages to the log under tag "Unity";
 * no parameter is read, and quxiaoLuYin and stopPlay do nothing at all.
 */
package pelrelin;

import android.util.Log;

public class Pelrelin {

	public void GotyeaLogin(String userName, String Ip, String Port) {
		Log.e("Unity", "GotyeaLogin-------------->");
		Log.e("Unity", "GotyeaLogin-------------++++++->");
	}



	public void startTa() {
		Log.e("Unity", "startTa-------------->");
		Log.e("Unity", "stopTa-------------->");
	}

	public void stopTo() {
		Log.e("Unity", "stopTo------------------------>");
		Log.e("Unity", "stopTo----------===========---->");
	}

	public void quxiaoLuYin()
	{

	}

	public void startPlay(String ID)
	{
		Log.e("Unity", "startPlay------------------------>");
		Log.e("Unity", "stopPlay------------===========-->");
	}

	public void stopPlay()
	{

	}

}
