/*
 * Defines the contract a platform SDK adapter implements, which SDKManager creates by reflection
 * and drives from its main-thread Handler. The int constants are message codes; none of them is a
 * case in SDKManager's switch, so any of them sent through the Handler reaches expandMessage.
 */
package com.alterio.common.inface;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;

public abstract interface SDKInterface
{
  public static final int ANNOUNCEMENT = 12;
  public static final int ANTIADDICTION = 14;
  public static final int BINDACCOUNT = 5;
  public static final int EXITSUSWINDOW = 9;
  public static final int GOSUSWINDOW = 8;
  public static final int INTEGRALWALL = 13;
  public static final int INVITEFRIENDS = 7;
  public static final int MATCH = 11;
  public static final int SEEKSERVICE = 10;
  public static final int USERCENTER = 3;
  
  public static final int VIP = 15;
 
  public abstract void changeAccount();
  
  public abstract void eventTrack(Bundle bundle);
  
  public abstract void expandMessage(Message msg);

  public abstract void facebookInviter(Bundle bundle);

  public abstract void facebookShare(Bundle bundle);

  public abstract void init();

  public abstract void logWriteFile(Bundle bundle);

  public abstract void login();

  public abstract void logout();

  public abstract void monthPay(Bundle bundle);

  public abstract void pay(int payType, Context context);
}
