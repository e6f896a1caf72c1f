package unnamed;

import com.mad.view.OrmmaView;

/**
 * Banner state callbacks for floating layouts; the same calls as {@link OrmmaView.WrapperListener}
 */
public interface BannerStateListener extends OrmmaView.WrapperListener {
}
