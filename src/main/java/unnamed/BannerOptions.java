package unnamed;

import com.mad.ad.AdRequest;
import com.mad.ad.Dimension;

/**
 * Settings of one banner
 */
public final class BannerOptions {
    public String spaceId;
    public boolean testmode;
    /**
     * Seconds between two ad requests
     */
    public Long duration = 30L;
    public Dimension dimension;
    /**
     * Animation run when an ad is shown, none when null
     */
    public AnimationParams.Type animationType;
    private AdRequest request;

    public void setRequest(AdRequest request) {
        this.request = request;
    }

    public AdRequest getRequest() {
        return request;
    }
}
