/*
 * Supplies the exception-reporting library with report text and passes this helper to it. bind()
 * resets the stored user agent and URL to empty and then passes this object to
 * ExceptionBinder.bind under a fixed name. makeReport() returns one line holding the bugged
 * version code. The two build methods format user agent and URL lines, and the dialog methods
 * forward to the binder.
 */
package org.vellenor;

import android.content.Context;

import jp.beldetix.exception.ExceptionBinder;
import jp.beldetix.exception.ExceptionReport;

public class ExceptionHelper implements ExceptionReport {

    private Context mContext;
    private String mDomainUserAgent;
    private String mUrl = null;

    public ExceptionHelper(Context context) {
        mContext = context;
    }

    /**
     * The fields are cleared first so that values from an earlier use do not carry into this
     * binding.
     */
    public void bind() {
        this.setDomainUserAgent("");
        this.setUrl("");

        ExceptionBinder.bind(mContext, "azioneException",this);
    }

    public void setDomainUserAgent(String ua) {
        mDomainUserAgent = ua;
    }

    public void setUrl(String url) {
        mUrl = url;
    }

    @Override
    public String makeReport() {
        StringBuilder builder = new StringBuilder();
        builder.append("BuggyVersionCode:")
                .append(ExceptionBinder.getBuggedVersionCode(mContext))
                .append("\n");

        // The string is taken before the builder is emptied, so clearing the builder does not
        // affect the returned report.
        String report = builder.toString();
        builder.delete(0, builder.length());

        return report;
    }

    /**
     * Null and empty input are both replaced, so "" gives "UA:None".
     */
    public String buildUserAgentReportMessage(String domainUa) {
        if (domainUa == null || domainUa.equals("")) {
            domainUa = "None";
        }
        return "UA:" + domainUa;
    }

    /**
     * The same fallback applies here: null gives "OPEN URL:None".
     */
    public String buildUrlReportMessage(String url) {
        if (url == null || url.equals("")) {
            url = "None";
        }
        return "OPEN URL:" + url;
    }

    public void dialogShow()
    {
    	ExceptionBinder.dialogShow(this);
    }

    public void dialogDismiss()
    {
    	ExceptionBinder.dialogDismiss();
    }

}
