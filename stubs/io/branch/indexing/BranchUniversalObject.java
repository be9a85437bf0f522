package io.branch.indexing;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import io.branch.referral.Branch;
import io.branch.referral.BranchError;
import io.branch.referral.util.ContentMetadata;
import io.branch.referral.util.LinkProperties;

import java.util.Map;

/**
 * Stand-in for Branch's BranchUniversalObject (Branch's link server can't be had here). The link
 * is built on this machine from the link properties: the "$desktop_url" control parameter (or,
 * without it, "$canonical_url") with the channel, campaign, stage and the other control parameters
 * added to its query. It is handed to the listener on the main thread, as Branch does. The content
 * (title, description, image, metadata) goes into no link, so its setters keep nothing.
 */
public class BranchUniversalObject {

    /**
     * Only PUBLIC here; Branch's CONTENT_INDEX_MODE also has PRIVATE.
     */
    public enum CONTENT_INDEX_MODE { PUBLIC }

    public BranchUniversalObject setCanonicalIdentifier(String canonicalIdentifier) {
        return this;
    }

    public BranchUniversalObject setTitle(String title) {
        return this;
    }

    public BranchUniversalObject setContentDescription(String description) {
        return this;
    }

    public BranchUniversalObject setContentImageUrl(String imageUrl) {
        return this;
    }

    public BranchUniversalObject setContentIndexingMode(CONTENT_INDEX_MODE mode) {
        return this;
    }

    public BranchUniversalObject setLocalIndexMode(CONTENT_INDEX_MODE mode) {
        return this;
    }

    public BranchUniversalObject setContentMetadata(ContentMetadata metadata) {
        return this;
    }

    public void generateShortUrl(Context context, LinkProperties properties, final Branch.BranchLinkCreateListener listener) {
        Map<String, String> params = properties.getControlParams();
        String base = params.containsKey("$desktop_url") ? params.get("$desktop_url") : params.get("$canonical_url");
        final String url;
        final BranchError error;
        // With neither parameter the listener gets a null URL and this error, whereas Branch's
        // generateShortUrl still makes a link on its server without them.
        if (base == null) {
            url = null;
            error = new BranchError("Trouble creating a URL: no $desktop_url or $canonical_url");
        } else {
            Uri.Builder link = Uri.parse(base).buildUpon()
                    .appendQueryParameter("~channel", properties.getChannel())
                    .appendQueryParameter("~campaign", properties.getCampaign())
                    .appendQueryParameter("~stage", properties.getStage());
            for (Map.Entry<String, String> p : params.entrySet()) {
                if (!p.getKey().startsWith("$")) link.appendQueryParameter(p.getKey(), p.getValue());
            }
            url = link.build().toString();
            error = null;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onLinkCreate(url, error);
            }
        });
    }
}
