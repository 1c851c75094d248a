/*
 * The game supplies this through USService.setCallFunc to be told when switch checks finish.
 */
package com.alvelia.sdk;

/*
 * 客服开关回调，由游戏实现
 */
public interface USListener {
    void qdServiceCallFunc();
}
