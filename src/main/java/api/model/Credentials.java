/*
 * Immutable holder for an account id, token and secret, assigned once in the constructor with no
 * setters.
 */
package api.model;

public class Credentials {
    private String accountId;
    private String token;
    private String secret;

    public Credentials(String accountId, String token, String secret) {
        this.accountId = accountId;
        this.token = token;
        this.secret = secret;
    }

    public String getToken() {
        return token;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getSecret() {
        return secret;
    }
}
