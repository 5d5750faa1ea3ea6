/*
 * Gives an SDK a hook to run its own step when a role enters the game.
 */
package com.alterio.common.inface;

/**
 * 角色信息设置后，SDK进入游戏的处理
 */
public interface SDKEnterGameInterface {
	void enterGame();
}
