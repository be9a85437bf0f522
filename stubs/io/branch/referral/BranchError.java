package io.branch.referral;

/**
 * Stand-in for Branch's BranchError (Branch's link server can't be had here): why a link could not
 * be made.
 */
public class BranchError {
    private final String message;

    /**
     * No error code here; Branch's BranchError also has getErrorCode.
     */
    public BranchError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
