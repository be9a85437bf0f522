package io.branch.referral;

/**
 * Stand-in for Branch's Branch class (Branch's link server can't be had here): only the listener
 * that BranchUniversalObject.generateShortUrl answers.
 */
public class Branch {

    public interface BranchLinkCreateListener {
        void onLinkCreate(String url, BranchError error);
    }
}
