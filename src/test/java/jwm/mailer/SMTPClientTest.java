/*
 * JUnit tests that run SMTPClient against an in-process GreenMail SMTP server on loopback and
 * inspect what the server receives. Each test checks one feature: the HTML page wrapper, Reply-To
 * and sender headers, recipient filtering, inline images, password checks, and relaying of parsed
 * raw messages. The GreenMailRule gives each test a new server, so received-message counts start
 * at zero in every test. Two helpers turn raw header text into a MimeMessage through
 * SMTPClient.createMimeMessage and reduce address arrays to plain strings for array comparisons.
 */
package jwm.mailer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

import javax.mail.Address;
import javax.mail.AuthenticationFailedException;
import javax.mail.Message;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.icegreen.greenmail.junit.GreenMailRule;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

public class SMTPClientTest {

    /**
     * The server listens on this port, so every SMTPClient call in these tests must pass it, apart
     * from the case that checks the default port.
     */
    private static final int PORT = 3125;

    @Rule
    public GreenMailRule greenMail = new GreenMailRule(new ServerSetup(PORT, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Assumes every Address is an InternetAddress; any other subtype would throw
     * ClassCastException.
     */
    private static String[] addresses(Address[] list) {
        String[] result = new String[list.length];
        for (int i = 0; i < list.length; i++) {
            result[i] = ((InternetAddress) list[i]).getAddress();
        }
        return result;
    }

    private static MimeMessage parse(String to) throws Exception {
        // The to text must end with CRLF itself, or be empty, which yields a message with no To or
        // Cc header; the empty line ends the headers.
        String raw = "From: a@src.example\r\n" + to + "Subject: Relayed\r\n\r\nRelayed body\r\n";
        return SMTPClient.createMimeMessage(new ByteArrayInputStream(raw.getBytes("US-ASCII")));
    }

    @Test
    public void sendsOneRecipientWrappedInHtmlPage() throws Exception {
        new SMTPClient("127.0.0.1", "Sender", "sender@from.example", "r1@from.example, r2@from.example", PORT, null, null)
                .sendMail("Bob", "bob@to.example", "Hello", "Body text");

        // The comma-separated reply-to string given to the constructor is expected back as two
        // separate Reply-To addresses.
        MimeMessage got = greenMail.getReceivedMessages()[0];
        InternetAddress from = (InternetAddress) got.getFrom()[0];
        assertEquals("Sender", from.getPersonal());
        assertEquals("sender@from.example", from.getAddress());
        assertArrayEquals(new String[] {"r1@from.example", "r2@from.example"}, addresses(got.getReplyTo()));
        assertTrue(got.getContentType().startsWith("text/html"));
        String body = GreenMailUtil.getBody(got);
        // The subject is expected as the page title and the text as the page body, each set
        // between CRLF pairs.
        assertTrue(body, body.contains("<TITLE>\r\nHello\r\n</TITLE>"));
        assertTrue(body, body.contains("<BODY>\r\nBody text\r\n</BODY>"));
    }

    @Test
    public void offersConstructorCredentials() throws Exception {
        greenMail.setUser("user@relay.example", "user", "secret");
        try {
            // A wrong password is expected to come out of sendMail as
            // AuthenticationFailedException, not as a return value.
            new SMTPClient("127.0.0.1", "S", "s@from.example", "s@from.example", PORT, "user", "wrong").sendMail("B", "b@to.example", "x", "y");
            fail("a wrong password must be refused");
        } catch (AuthenticationFailedException expected) {
        }
        new SMTPClient("127.0.0.1", "S", "s@from.example", "s@from.example", PORT, "user", "secret").sendMail("B", "b@to.example", "x", "y");
        assertEquals(1, greenMail.getReceivedMessages().length);
    }

    @Test
    public void sendsInlineImageToFilteredRecipients() throws Exception {
        File img = tmp.newFile("dot.gif");
        // A tiny file whose bytes begin with a GIF signature is enough to be attached as the
        // inline part.
        Files.write(img.toPath(), new byte[] {'G', 'I', 'F', '8', '9', 'a'});
        SMTPClient client = new SMTPClient("127.0.0.1", "Sender", "sender@from.example", PORT);
        client.sendMail(
                new String[] {"A", "E", "A2", "S", "C"},
                new String[] {"a@to.example", "", "a@to.example", "b y@to.example", "c@to.example"},
                new String[] {"D"}, new String[] {"d@cc.example"},
                "Pic", "<img src=\"cid:pic1\">", "<pic1>", img.getPath());

        // GreenMail stores one copy per delivered recipient: a, c and d give 3.
        assertEquals(3, greenMail.getReceivedMessages().length);
        MimeMessage got = greenMail.getReceivedMessages()[0];
        assertArrayEquals(new String[] {"a@to.example", "c@to.example"}, addresses(got.getRecipients(Message.RecipientType.TO)));
        assertArrayEquals(new String[] {"d@cc.example"}, addresses(got.getRecipients(Message.RecipientType.CC)));
        assertTrue(got.getContentType().startsWith("multipart/related"));
        MimeMultipart parts = (MimeMultipart) got.getContent();
        assertTrue(parts.getBodyPart(0).isMimeType("text/html"));
        // The content ID is expected exactly as passed, angle brackets included.
        assertEquals("<pic1>", parts.getBodyPart(1).getHeader("Content-ID")[0]);

        // a CC list whose every entry is dropped sends to the TO list alone
        client.sendMail(new String[] {"A"}, new String[] {"a@to.example"},
                new String[] {"E"}, new String[] {""}, "Pic", "<img src=\"cid:pic1\">", "<pic1>", img.getPath());
        assertEquals(4, greenMail.getReceivedMessages().length);
    }

    @Test
    public void relaysParsedMessageWithCredentialsOnlyWhenPasswordGiven() throws Exception {
        greenMail.setUser("user@relay.example", "user", "secret");
        String to = "To: t1@to.example, t2@to.example\r\nCc: c1@cc.example\r\n";

        // The relay overload returns a boolean, and the three To and Cc addresses (t1, t2, c1)
        // give three stored copies.
        assertTrue(SMTPClient.sendMail("127.0.0.1", parse(to), "user", "secret", PORT));
        assertEquals(3, greenMail.getReceivedMessages().length);
        assertTrue(GreenMailUtil.getBody(greenMail.getReceivedMessages()[0]).contains("\r\n\r\nRelayed body"));

        // An empty password makes the relay return false, and the count staying at 3 shows nothing
        // was delivered.
        assertFalse(SMTPClient.sendMail("127.0.0.1", parse(to), "user", "", PORT));
        assertEquals(3, greenMail.getReceivedMessages().length);

        // without a port, the default SMTP port 25 is used
        GreenMail defaultPort = new GreenMail(new ServerSetup(25, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        // A second server on port 25 is needed because the four-argument overload takes no port;
        // stopping it in finally frees the port even when an assertion fails.
        defaultPort.start();
        try {
            defaultPort.setUser("user@relay.example", "user", "secret");
            assertTrue(SMTPClient.sendMail("127.0.0.1", parse(to), "user", "secret"));
            assertEquals(3, defaultPort.getReceivedMessages().length);
        } finally {
            defaultPort.stop();
        }
    }

    @Test
    public void relaysParsedMessageWithoutCredentials() throws Exception {
        assertTrue(SMTPClient.sendMail("127.0.0.1", parse("To: t1@to.example\r\nCc: c1@cc.example\r\n"), null, null, PORT));
        assertEquals(2, greenMail.getReceivedMessages().length);

        // An empty to string gives a message with no recipients, and the relay is expected to
        // report false.
        assertFalse(SMTPClient.sendMail("127.0.0.1", parse(""), null, null, PORT));
    }
}
