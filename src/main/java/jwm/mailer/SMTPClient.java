/*
 * Builds and sends mail through JavaMail over SMTP. The instance methods share one Session that
 * the constructor configures with the server, port and optional authenticator. Each message takes
 * the stored sender and reply-to. The single-recipient sendMail passes its body through collect,
 * which wraps it in an HTML page, while the multi-recipient variant builds a related multipart
 * with one inline image. The static sendMail methods instead open a fresh Session per call,
 * re-send an already parsed MimeMessage such as one from createMimeMessage, and report failure by
 * returning false rather than throwing.
 */
package jwm.mailer;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

public class SMTPClient { 

    protected String fromAddress;
    protected String replyToAddress;
    protected String fromName;
    protected String smtpServer;
    protected Properties props;
    /**
     * Built once in the full constructor and reused by every instance sendMail call.
     */
    protected Session session;
    protected BufferedReader in;

    /**
     * Credentials are given, so the full constructor enables SMTP auth; reply-to defaults to the
     * sender and the port to 25.
     */
    public SMTPClient(String aSMTPServer, String aFromName, String aFromAddress, String userId, String password) throws Exception {
        this(aSMTPServer, aFromName, aFromAddress, aFromAddress, 25, userId, password);
    }

    public SMTPClient(String aSMTPServer, String aFromName, String aFromAddress) throws Exception {
        this(aSMTPServer, aFromName, aFromAddress, aFromAddress, 25, null, null);
    }

    public SMTPClient(String aSMTPServer, String aFromName, String aFromAddress, int port) throws Exception {
        this(aSMTPServer, aFromName, aFromAddress, aFromAddress, port, null, null);
    }

    /**
     * Every other constructor ends here; the host is stored under three property keys and the port
     * under two, so either key family resolves to the same server.
     */
    public SMTPClient(String aSMTPServer, String aFromName, String aFromAddress, String aReplyToAddress, int port, String userId, String password) throws Exception {

        smtpServer  = aSMTPServer;
        fromName    = aFromName;
        fromAddress = aFromAddress;
        replyToAddress = aReplyToAddress;

        props = new Properties();
        props.put("mail.smtp.host", aSMTPServer);
        props.put("mail.server", aSMTPServer);
        props.put("mail.host", aSMTPServer);
        props.put("mail.debug", "false");
        props.put("mail.smtp.port", Integer.toString(port));
        props.put("mail.port", Integer.toString(port));

        // create some properties and get a Session
        if (userId == null) {
          session = Session.getInstance(props, null);
        } else {
          System.out.println("SMTPClient constructor creating session with id/pw");
          props.put("mail.smtp.auth", "true");
          session = Session.getInstance(props, new SMTPAuthenticator(userId, password));
        }
        session.setDebug(false);
        in = new BufferedReader(new InputStreamReader(System.in));

    }

    /**
     * Delegates to the three-argument constructor (port 25, no auth), then overrides the reply-to,
     * which that constructor had set equal to the sender.
     */
    public SMTPClient(String aSMTPServer, String aFromName, String aFromAddress, String aReplyToAddress) throws Exception {
        this(aSMTPServer, aFromName, aFromAddress);
        replyToAddress = aReplyToAddress;
    }

    public void sendMail(String toName, String toAddress, String subject, String body) throws Exception {

        sendMail(toName, toAddress, subject, body, "text/plain");

    }

    public void sendMail(String toName, String toAddress, String subject, String body, String contentType) throws Exception {

        String mailer = "sendhtml";

        Message msg = new MimeMessage(session);
        msg.setFrom(new InternetAddress(fromAddress, fromName));
        // InternetAddress.parse accepts a comma-separated list, so the reply-to value may hold
        // several addresses.
        msg.setReplyTo(InternetAddress.parse(replyToAddress));
        InternetAddress[] recipients = new InternetAddress[1];
        recipients[0] = new InternetAddress(toAddress, toName) ;
        msg.setRecipients(Message.RecipientType.TO, recipients);
        msg.setSubject(subject);

        // The subject must already be set here, because collect reads it back from msg to use as
        // the HTML title.
        collect(in, msg, body);

        msg.setHeader("X-Mailer", mailer);
        msg.setHeader("X-JWMH", "true");
        msg.setSentDate(new Date());

        // send the thing off
        Transport.send(msg);

    }


    /**
     * Sends an HTML body to several TO recipients and optional CC recipients, plus one inline
     * image whose Content-ID header is cid, so the body can refer to the image by that id.
     */
    public void sendMail(String[] toNames, String[] toAddresses, String[] ccNames, String[] ccAddresses, String subject, String body, String cid, String imgFile) throws Exception{

        String mailer = "sendhtml";

        Message message = new MimeMessage(session);
        message.setFrom(new InternetAddress(fromAddress, fromName));
        message.setReplyTo(InternetAddress.parse(replyToAddress));
        message.setRecipients(Message.RecipientType.TO, getAddresses(toAddresses, toNames));
        // When ccAddresses is null no CC header is set and ccNames is not read.
        if (ccAddresses != null)
            message.setRecipients(Message.RecipientType.CC, getAddresses(ccAddresses, ccNames));
        message.setSubject(subject);

        BodyPart messageBodyPart = new MimeBodyPart();
        messageBodyPart.setContent(body, "text/html");

        // The related subtype ties the HTML root part to the resources it references; the HTML
        // part is added first so it is the root.
        MimeMultipart multipart = new MimeMultipart("related");
        multipart.addBodyPart(messageBodyPart);

        // inline image part referenced by its Content-ID
        messageBodyPart = new MimeBodyPart();
        // FileDataSource derives the image's content type from the file name, and the file is read
        // when the message is written during send.
        DataSource fds = new FileDataSource(imgFile);
        messageBodyPart.setDataHandler(new DataHandler(fds));
        messageBodyPart.setHeader("Content-ID",cid);

        multipart.addBodyPart(messageBodyPart);

        message.setContent(multipart);

        message.setHeader("X-Mailer", mailer);
        message.setHeader("X-JWMH", "true");
        message.setSentDate(new Date());

        // send the thing off
        Transport.send(message);

    }

    /**
     * Pairs each address with the name at the same index, keeping input order. It drops empty
     * entries, entries containing a space and exact repeats of an earlier address; for example {A,
     * empty, A, B} yields A then B.
     */
    protected InternetAddress[] getAddresses(String[] addresses, String[] names) throws Exception {
        ArrayList addressArray = new ArrayList();

        HashMap dupCheck = new HashMap();

        for (int i = 0; i < addresses.length; i++) {
            if (!addresses[i].equals("")) {
                // skip addresses with embedded blanks and duplicates
                if (addresses[i].indexOf(" ") == -1) {
                    if (!dupCheck.containsKey(addresses[i])) {
                        addressArray.add(new InternetAddress(addresses[i], names[i]));
                        dupCheck.put(addresses[i], "*");
                    }
                }
            }
        }

        // If every entry is skipped, the result is an empty array.
        return (InternetAddress[])addressArray.toArray(new InternetAddress[0]);
    }

    /**
     * The reader argument is not read; the body is inserted verbatim between BODY tags and the
     * message subject becomes the TITLE.
     */
    public void collect(BufferedReader in, Message msg, String body) throws MessagingException, IOException {

        String subject = msg.getSubject();

        StringBuffer sb = new StringBuffer();

        sb.append("<HTML>\n");
        sb.append("<HEAD>\n");
        sb.append("<TITLE>\n");
        sb.append(subject + "\n");
        sb.append("</TITLE>\n");
        sb.append("</HEAD>\n");
        sb.append("<BODY>\n");
        sb.append(body);
        sb.append("\n");
        sb.append("</BODY>\n");
        sb.append("</HTML>\n");

        // Replaces any earlier content of msg with the assembled page, typed text/html.
        msg.setDataHandler(new DataHandler(new ByteArrayDataSource(sb.toString(), "text/html")));

    }

    /**
     * Parses raw message bytes from the stream into a MimeMessage tied to a session with no server
     * settings, so it can be handed to the static sendMail.
     */
    public static MimeMessage createMimeMessage(ByteArrayInputStream bais) throws Exception {

        Properties p = new Properties();
        p.put("mail.debug", "false");
        Session aSession = Session.getInstance(p, null);
        aSession.setDebug(false);

        return new MimeMessage(aSession, bais);

    }

    public static boolean sendMail(String aSMTPServer, MimeMessage msg) {

      return  sendMail(aSMTPServer, msg, null, null, 25);

    }
    public static boolean sendMail(String aSMTPServer, MimeMessage msg, String userId, String password) {

        return  sendMail(aSMTPServer, msg, userId, password, 25);

    }


    /**
     * Copies the sender, reply-to, every recipient and the subject of msg into a new message on a
     * per-call session and sends it. All recipients of msg, whatever their type, become TO
     * recipients of the copy.
     */
    public static boolean sendMail(String aSMTPServer, MimeMessage msg, String userId, String password, int port) {

        String logMessage = "";

        try {
            // Built before anything is sent, so the error output can show the sender and
            // recipients even when a later step fails.
            logMessage = logMessage + "\nFrom:" + msg.getFrom();
            for (int i = 0; i < msg.getAllRecipients().length; i++) {
                logMessage = logMessage + "\nTo: " + msg.getAllRecipients()[i];
            }

            // create some properties and get a Session
            Properties prop = new Properties();
            // Unlike the constructor, only mail.smtp.host is set for the host.
            prop.put("mail.smtp.host", aSMTPServer);
            prop.put("mail.debug", "false");
            prop.put("mail.port", Integer.toString(port));
            prop.put("mail.smtp.port", Integer.toString(port));

            Session aSession;

            if (userId == null) {
              aSession = Session.getInstance(prop, null);
            } else {
              // Authentication is requested only when credentials are given.
              prop.put("mail.smtp.auth", "true");
              aSession = Session.getInstance(prop, new SMTPAuthenticator(userId, password));
            }
            aSession.setDebug(false);

            Message smtpMsg = new MimeMessage(aSession);
            smtpMsg.addFrom(msg.getFrom());
            smtpMsg.setReplyTo(msg.getReplyTo());
            smtpMsg.setRecipients(Message.RecipientType.TO, msg.getAllRecipients());

            smtpMsg.setSubject(msg.getSubject());
            smtpMsg.setHeader("X-Mailer", "sendhtml");
            smtpMsg.setHeader("X-JWMH", "true");


            // A MimeMultipart created without a subtype is multipart/mixed.
            Multipart multipart = new MimeMultipart();
            BodyPart messageBodyPart = new MimeBodyPart();
            // Reuses the DataHandler of msg, so its whole original content, including any existing
            // multipart, becomes the single nested part.
            messageBodyPart.setDataHandler(msg.getDataHandler());


            multipart.addBodyPart(messageBodyPart);

            smtpMsg.setContent(multipart);

            Transport.send(smtpMsg);


        } catch (Exception e) {
            // Every exception ends here and is turned into a false return after the error and
            // trace are printed to standard output.
            System.out.println("SMTPClient.sendMail() exception: " + e + logMessage);
            e.printStackTrace(System.out);

            return false;
        }

        return true;
    }

    /**
     * Simple test: sends a plain test message.
     * @param args String[]
     */
    public static void main(String[] args) {
        try {
            // Reads the host from the smtp.server system property, falling back to a fixed
            // default, and connects on port 2126 without authentication.
            SMTPClient smtpClient = new SMTPClient(System.getProperty("smtp.server", "aaa.bbb.ccc"), "ServiceMonitor", "monitor@mailer.example", 2126);
            smtpClient.sendMail("Test User", "recipient@messaging.example", "Test", "Test Message", "text/plain");
        } catch (Exception e) {
            e.printStackTrace(System.out);

        }

    }

}
