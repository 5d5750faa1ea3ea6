/*
 * Key names used to store and read payment parameters, plus the set of payment channels. Each key
 * is a distinct lowercase string, because two equal keys would overwrite each other wherever both
 * are stored together.
 */
package com.alterio.sdk.gpPayUtil;

public class PayConstant {
    
    /**
     * Three channel choices. Adding one changes values() and the ordinals seen by any code that
     * iterates or switches over them.
     */
    public enum CodapyChannel {
        
        DCB,
        
        ATM,
        
        ALFAMART,
    }
    
    public static final String GAME_CODE_KEY        = "game_code_key";
    
    public static final String CHANNEL_KEY          = "channel_key";
    
    public static final String SANDBOX_KEY          = "sandbox_key";
    
    public static final String USERINFO_KEY         = "userinfo_key";
    
    public static final String CONTEXT_KEY          = "context_key";
    
    public static final String EXTRA_DATE_KEY       = "extra_date_key";
    
    public static final String ACCOUNT_ID_KEY       = "account_id_key";
    
    public static final String SERVER_ID_KEY        = "server_id_key";
        
    public static final String CODAPAY_ITEM_KEY     = "codapay_item_key";
    
    public static final String CODAPAY_TXN_KEY      = "codapay_txn_key";
    
    public static final String CODAPAY_CHANNEL_KEY  = "codapay_channel_key";
}
