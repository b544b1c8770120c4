/*
 * Exercises the Send mail client against an in-process GreenMail SMTP server that requires login.
 * Mail goes out either through Send.main with eight positional arguments, whose printed output is
 * captured, or through the static list-based send methods, which first need one command-line send
 * to set Send.props. Each test then checks what GreenMail received: message count, headers,
 * content type and body.
 */
package com.syrabex.mail;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.junit.GreenMailRule;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.mail.AuthenticationFailedException;
import javax.mail.Message;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

public class SendTest {
    /**
     * A fresh server runs for each test on a free port, so the port must be read from the server
     * rather than fixed.
     */
    @Rule
    public final GreenMailRule greenMail = new GreenMailRule(ServerSetupTest.SMTP.dynamicPort());

    @Before
    public void addSender() {
        // Only the password "secret" authenticates; the wrong-password test relies on this.
        greenMail.setUser("sender@localhost", "sender", "secret");
    }

    /**
     * Order matches the usage line: host, port, from, user, password, recipient, subject, body.
     */
    private String[] args(String password, String to) {
        return new String[]{"127.0.0.1", String.valueOf(greenMail.getSmtp().getPort()), "sender@localhost",
                "sender", password, to, "Hello", "Plain body"};
    }

    /**
     * The finally block puts stdout back even when main throws, so the exception still reaches
     * assertThrows. The buffer is read as UTF-8 to match the stream's encoding.
     */
    private String run(String... args) throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true, "UTF-8"));
        try {
            Send.main(args);
        } finally {
            System.setOut(out);
        }
        return buffer.toString("UTF-8");
    }

    /** Sets Send.props the way the program does, by one command-line send, then forgets that mail. */
    private void configure() throws Exception {
        run(args("secret", "first@localhost"));
        // Clearing the priming mail lets later tests assert exact received counts from zero.
        greenMail.purgeEmailFromAllMailboxes();
    }

    private static Send.User user(String address, String name) {
        Send.User user = new Send.User();
        user.setAddress(address);
        user.setName(name);
        return user;
    }

    @Test
    public void helpInAnyCasePrintsUsageAndNoArgumentsThrows() throws Exception {
        // Mixed case shows the help flag is matched case-insensitively; the count check at 73
        // shows help sends nothing.
        String out = run("--HeLp");
        assertTrue(out.startsWith("by SMTP send mail:"));
        assertTrue(out.contains("cli $SMTP_HOST $SMTP_PORT $SMTP_FROM $SMTP_USER $SMTP_PASSWD $TO_USER $SUBJECT $CONTENT"));
        assertEquals(0, greenMail.getReceivedMessages().length);
        assertEquals("input: --help view use case", assertThrows(Exception.class, () -> Send.main(new String[0])).getMessage());
    }

    @Test
    public void commandLineSendsOnePlainTextMail() throws Exception {
        // main prints the send result, and trim drops the trailing line separator.
        assertEquals("true", run(args("secret", "reader@localhost")).trim());
        MimeMessage[] received = greenMail.getReceivedMessages();
        assertEquals(1, received.length);
        assertEquals("sender@localhost", received[0].getFrom()[0].toString());
        assertEquals("reader@localhost", received[0].getRecipients(Message.RecipientType.TO)[0].toString());
        assertEquals("Hello", received[0].getSubject());
        assertEquals("Plain body", GreenMailUtil.getBody(received[0]));
        assertTrue(received[0].getContentType().startsWith("text/plain"));
    }

    @Test
    public void wrongPasswordFailsAuthenticationAndSendsNothing() {
        // The authentication exception propagates out of main and through run unwrapped.
        assertThrows(AuthenticationFailedException.class, () -> run(args("wrong", "reader@localhost")));
        assertEquals(0, greenMail.getReceivedMessages().length);
    }

    @Test
    public void sendTxtReachesToCcAndBccButShowsNoBcc() throws Exception {
        configure();
        assertTrue(Send.sendTxt(Arrays.asList("a@localhost", "b@localhost"), Arrays.asList("c@localhost"),
                Arrays.asList("d@localhost"), "Lists", "Text body"));
        MimeMessage[] received = greenMail.getReceivedMessages();
        // GreenMail keeps one copy per recipient mailbox, so a, b, c and d give 4. The Bcc
        // recipient receives a copy, yet its header is absent from the message.
        assertEquals(4, received.length);
        MimeMessage message = received[0];
        assertArrayEquals(new InternetAddress[]{new InternetAddress("a@localhost"), new InternetAddress("b@localhost")},
                message.getRecipients(Message.RecipientType.TO));
        assertArrayEquals(new InternetAddress[]{new InternetAddress("c@localhost")},
                message.getRecipients(Message.RecipientType.CC));
        assertNull(message.getHeader("Bcc"));
        assertTrue(message.getContentType().startsWith("text/plain"));
    }

    @Test
    public void sendHtmSkipsNullAndEmptyListsAndSendsHtml() throws Exception {
        configure();
        // A null Cc list and an empty Bcc list are both skipped, leaving only a@localhost, so
        // exactly one message arrives.
        assertTrue(Send.sendHtm(Arrays.asList("a@localhost"), null, Collections.emptyList(), "Page", "<b>Hi</b>"));
        MimeMessage[] received = greenMail.getReceivedMessages();
        assertEquals(1, received.length);
        assertNull(received[0].getHeader("Cc"));
        // Compared exactly, so the charset must be attached with no space after the semicolon.
        assertEquals("text/html;charset=UTF-8", received[0].getContentType());
        assertEquals("<b>Hi</b>", GreenMailUtil.getBody(received[0]));
    }

    @Test
    public void malformedAddressThrowsAndSendsNothing() throws Exception {
        configure();
        List<String> good = Arrays.asList("a@localhost");
        // A zero count afterwards shows the address fails before anything is delivered.
        assertThrows(IllegalStateException.class,
                () -> Send.sendTxt(good, Arrays.asList("not an address"), null, "Bad", "Body"));
        assertEquals(0, greenMail.getReceivedMessages().length);
    }

    @Test
    public void sendToUsesUtf8DisplayNames() throws Exception {
        configure();
        assertTrue(Send.sendTxtTo(Arrays.asList(user("a@localhost", "Zoë Müller")), Arrays.asList(user("c@localhost", "Carl")),
                Arrays.asList(user("d@localhost", "Dora")), "Names", "Body"));
        MimeMessage[] received = greenMail.getReceivedMessages();
        // Three recipients (a, c, d) give three stored copies.
        assertEquals(3, received.length);
        // The non-ASCII display name travels as an RFC 2047 encoded word in UTF-8, and getPersonal
        // decodes it back.
        assertTrue(received[0].getHeader("To", ",").contains("=?UTF-8?"));
        InternetAddress to = (InternetAddress) received[0].getRecipients(Message.RecipientType.TO)[0];
        assertEquals("Zoë Müller", to.getPersonal());
        assertEquals("a@localhost", to.getAddress());
        // An ASCII-only name is written plainly as "Name <address>".
        assertEquals("Carl <c@localhost>", InternetAddress.toString(received[0].getRecipients(Message.RecipientType.CC)));
        assertNull(received[0].getHeader("Bcc"));
        // Purging first makes received[0] the HTML mail sent next.
        greenMail.purgeEmailFromAllMailboxes();

        assertTrue(Send.sendHtmTo(Arrays.asList(user("a@localhost", "Zoë")), null, null, "Page", "<i>x</i>"));
        assertEquals("text/html;charset=UTF-8", greenMail.getReceivedMessages()[0].getContentType());
    }
}
