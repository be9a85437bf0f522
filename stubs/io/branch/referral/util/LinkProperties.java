package io.branch.referral.util;

import java.util.LinkedHashMap;

/**
 * Stand-in for Branch's LinkProperties (Branch's link server can't be had here): the analytics
 * labels and control parameters from which BranchUniversalObject builds the link.
 */
public class LinkProperties {
    private String channel = "", campaign = "", stage = "";
    /**
     * Insertion order sets the order of the link's query parameters; Branch's LinkProperties uses
     * a plain HashMap.
     */
    private final LinkedHashMap<String, String> controlParams = new LinkedHashMap<>();

    public LinkProperties setChannel(String channel) {
        this.channel = channel;
        return this;
    }

    public LinkProperties setCampaign(String campaign) {
        this.campaign = campaign;
        return this;
    }

    public LinkProperties setStage(String stage) {
        this.stage = stage;
        return this;
    }

    public LinkProperties addControlParameter(String key, String value) {
        controlParams.put(key, value);
        return this;
    }

    public String getChannel() {
        return channel;
    }

    public String getCampaign() {
        return campaign;
    }

    public String getStage() {
        return stage;
    }

    public LinkedHashMap<String, String> getControlParams() {
        return controlParams;
    }
}
