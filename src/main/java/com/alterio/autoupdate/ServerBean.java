package com.alterio.autoupdate;

/**
 *	服务器列表中的每一个服务器的实体
 */
public class ServerBean {
	public String id;
	public String sectionid;		// 分区的id
	public String serverid;		// 序列号id
	public String section;		// 分区的名称
	public String name;		// 服务器的名称
	public String ip;			// 服务器的ip
	public int state;			// 服务器的状态
	public String stateMessage;	// 可设置描述服务器状态的提示文字
}
