package unnamed;

import com.mad.view.OrmmaView;

/**
 * Banner state callbacks for mediation adapters; the same calls as {@link OrmmaView.WrapperListener}
 */
public interface WrapperListener extends OrmmaView.WrapperListener {
}
