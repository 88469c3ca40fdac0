/*
 * Holds a login and password and hands them to JavaMail when the mail session asks for
 * authentication; an empty password yields null, so no credentials are offered.
 */
package jwm.mailer;

import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;

public class SMTPAuthenticator extends Authenticator {
    String login;
    String pass;
    public SMTPAuthenticator()  {
        login = "";
        pass = "";
    }
    public SMTPAuthenticator(String login, String pass) {
        this.login = login;
        this.pass = pass;
    }

    public PasswordAuthentication getPasswordAuthentication() {
        if (pass.equals("")) {
            return null;
        }
        return new PasswordAuthentication(login, pass);
    }
}
