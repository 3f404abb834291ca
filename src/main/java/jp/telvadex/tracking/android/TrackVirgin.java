/*
 * Opens a browser for tracking, either when Virgin's referrer check allows it or once per install
 * through a marker file, and builds the browser URL. When no interceptor is given the RedirectUrl
 * metadata is passed to Virgin; otherwise Virgin receives null and the interceptor starts its own
 * activity.
 */
package jp.telvadex.tracking.android;

import android.content.Context;

import jp.telvadex.tracking.android.code.MetaData;
import jp.telvadex.tracking.android.utils.Logger;
import jp.telvadex.tracking.android.utils.MetaDataProxy;
import jp.telvadex.tracking.android.utils.SdCardSupport;

/**
 * ブラウザ起動処理
 */
public class TrackVirgin extends Virgin {

	/**
	 * ブラウザを起動する
	 * 
	 * @param context
	 * @param browserInterceptor ブラウザインターセプタ
	 * @return trueは起動、falseは起動しない
	 */
	public final boolean openBrowserVirgin(final Context context, final BrowserInterceptor browserInterceptor) {

	    // Logger is set up first because each public entry point can be the first SDK call.
	    Logger.setup(context);
	    
		// Returns without opening when equalsOfBlowser matches the referrer browser setting.
		if (equalsOfBlowser(context, Browser.referrer)) {
			return false;
		}
		
		this.openBrowser(context, browserInterceptor);
		
		return true;
	}

	/**
	 * ブラウザを起動する
	 * 初回のみ起動可能
	 * 
	 * @param context
	 * @param browserInterceptor ブラウザインターセプタ
	 * @return trueは起動、falseは起動済みの為起動しない
	 */
    public final boolean openBrowserByForce(final Context context, final BrowserInterceptor browserInterceptor) {

        Logger.setup(context);
        
        String referer = SdCardSupport.readFile(context, "OpenedBrowser");
        
        // Any existing content in the "OpenedBrowser" file means a browser was opened before, so
        // the call does nothing.
        if (referer != null) {
            return false;
        }
        
        this.openBrowser(context, browserInterceptor);
        
        // Written only after openBrowser returns, so an exception there leaves the marker
        // unwritten and a later call may try again.
        SdCardSupport.writeFile(context, "OpenedBrowser", "OpenedBrowser");
        
        return true;
    }
	
	/**
	 * ブラウザ起動
	 * @param context
	 */
	private void openBrowser(final Context context, final BrowserInterceptor browserInterceptor) {
		
	    if (browserInterceptor == null) {

	        String RedirectUrl = MetaDataProxy.getString(context, MetaData.RedirectUrl);
	        super.openBrowserVirgin(context, RedirectUrl);
	        
	    } else {
	        
	        // With an interceptor, Virgin gets a null redirect URL and the interceptor starts the
	        // activity afterwards.
	        super.openBrowserVirgin(context, null);
	        browserInterceptor.startActivity(context);
	    }
	}
	
	/**
	 * ブラウザURL取得
     * @param context
     * @param browserInterceptor ブラウザインターセプタ
     * @return ブラウザURL
	 */
	public final String getBrowserUrl(Context context, BrowserInterceptor browserInterceptor) {
		
	    Reference ref = null;

	    if (browserInterceptor == null) {
	    
    		String RedirectUrl = MetaDataProxy.getString(context, MetaData.RedirectUrl);
    		ref = createReference(context, RedirectUrl);
	    } else {

	        ref = createReference(context, null);
	    }
		// The URL chosen mirrors openBrowser: RedirectUrl metadata without an interceptor, null
		// with one.
		return ref.getUrl();
	}
	
}
