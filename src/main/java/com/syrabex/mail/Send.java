/*
 * Sends email over SMTP, either from the command line or through static helper methods. The
 * command-line path copies host, port, sender, login and password into the shared static props and
 * then sends one plain-text message. Every send path builds a fresh Session from props, with an
 * Authenticator that reads the credentials back out of props. It then fills a MimeMessage with
 * From, TO/CC/BCC, subject and body, and hands it to Transport. props must be filled before any
 * send method runs, because the From header and the credentials both come from it.
 */
package com.syrabex.mail;

import com.sun.mail.util.MailSSLSocketFactory;

import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

public class Send {
    /**
     * Shared, mutable configuration that send(String[]) writes and that getSession and the From
     * header read; each command-line call replaces it with a new instance.
     */
    public static Properties props;

    /**
     * Recipient with an optional display name, used only by the sendTo family to build named
     * addresses.
     */
    public static class User{
        private String address;
        private String name;

        public String getAddress() {
            return address;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }
    }

    /**
     * Passes the arguments straight through, so any exception escapes main with its stack trace.
     */
    public static void main(String[] args) throws Exception {
        Send.send(args);
    }

    /**
     * Arguments are positional: host, port, from, user, password, to, subject, content. Only a
     * first argument of --help, in any case, is treated specially.
     */
    public static void send(String[] args) throws Exception {
        if (args == null || args.length == 0) {
            throw new Exception("input: --help view use case");
        }
        // Lowercasing affects only the match; the host stored in props keeps its original case.
        switch (args[0].toLowerCase()) {
            case "--help":
                System.out.println("by SMTP send mail:");
                System.out.println("cli $SMTP_HOST $SMTP_PORT $SMTP_FROM $SMTP_USER $SMTP_PASSWD $TO_USER $SUBJECT $CONTENT");
                break;
            default:
                String host, port, from, user, password;
                // With fewer than five arguments, one of these reads throws
                // ArrayIndexOutOfBoundsException before props is touched. With five to seven
                // arguments, props is set and the failure comes at args[5..7].
                host = args[0];
                port = args[1];
                from = args[2];
                user = args[3];
                password = args[4];

                props = new Properties();
                props.setProperty("mail.transport.protocol", "smtp");
                props.setProperty("mail.smtp.host", host);
                // The port is a String, so getProperty still returns it even though it is stored
                // with put.
                props.put("mail.smtp.port", port);
                props.setProperty("mail.from", from);
                props.setProperty("mail.user", user);
                props.setProperty("mail.password", password);
                // Turns on STARTTLS and SMTP AUTH, which makes Transport ask the Authenticator
                // built in getSession for a login.
                props.put("mail.smtp.starttls.enable", "true");
                props.setProperty("mail.smtp.auth", "true");
                // This constructor can throw GeneralSecurityException, which is one reason send
                // declares the broad Exception.
                MailSSLSocketFactory sf = new MailSSLSocketFactory();
                props.put("mail.smtp.ssl.enble", true);
                // Stored with put because the value is a socket factory object, not a string.
                props.put("mail.smtp.ssl.socketFactory", sf);

                // Prints true when sending succeeds; a failure arrives as an exception, so false
                // is never printed.
                System.out.println(sendOne(args[5], args[6], args[7]));
        }
    }

    /**
     * Session.getInstance builds a new session on each call, so changes to props take effect. The
     * Authenticator reads the user and password only when the server asks for authentication.
     */
    private static Session getSession(){
        Authenticator authenticator = new Authenticator() {
            @Override
            protected PasswordAuthentication getPasswordAuthentication() {
                String userName = props.getProperty("mail.user");
                String password = props.getProperty("mail.password");
                return new PasswordAuthentication(userName, password);
            }
        };

        return Session.getInstance(props, authenticator);
    }


    /**
     * Wraps the single address in a one-element list, with no CC or BCC, and sends it as plain
     * text.
     */
    public static boolean sendOne(String target,
                               String subject,
                               String content) throws MessagingException {
        return sendTxt(Arrays.asList(target), null, null, subject, content);
    }

    public static boolean sendHtm(List<String> target,
                               List<String> cc,
                               List<String> bcc,
                               String subject,
                               String content) throws MessagingException {
        // The only difference from sendTxt is the html flag, which selects a text/html UTF-8 body.
        return send(target, cc, bcc, subject, true, content);
    }
    public static boolean sendTxt(List<String> target,
                   List<String> cc,
                   List<String> bcc,
                   String subject,
                   String content) throws MessagingException {
        return send(target, cc, bcc, subject, false, content);
    }

    public static boolean sendHtmTo(List<User> target,
                               List<User> cc,
                               List<User> bcc,
                               String subject,
                               String content) throws MessagingException {
        // Named-recipient HTML variant; the User fields become the address and its display name.
        return sendTo(target, cc, bcc, subject, true, content);
    }
    public static boolean sendTxtTo(List<User> target,
                   List<User> cc,
                   List<User> bcc,
                   String subject,
                   String content) throws MessagingException {
        return sendTo(target, cc, bcc, subject, false, content);
    }

    /**
     * Null or empty lists are skipped, so target=["a@x"] with cc=null and bcc=null adds only a TO
     * header. An address that fails to parse throws AddressException inside the lambda. That
     * exception is rethrown as an unchecked IllegalStateException rather than a
     * MessagingException.
     */
    public static boolean send(List<String> target,
                        List<String> cc,
                        List<String> bcc,
                        String subject,
                        boolean html,
                        String content) throws MessagingException {
        Session session = getSession();
        MimeMessage message = new MimeMessage(session);
        // Relies on mail.from in props; if it is missing, the sender address cannot be built.
        message.setFrom(new InternetAddress(props.getProperty("mail.from")));
        if (target != null && !target.isEmpty()) {
            message.addRecipients(Message.RecipientType.TO, target.stream()
                    .map(t -> {
                        try {
                            return new InternetAddress(t);
                        } catch (Exception e) {
                            throw new IllegalStateException(e);
                        }
                    }).collect(Collectors.toList()).toArray(new InternetAddress[]{}));
        }
        if (cc != null && !cc.isEmpty()) {
            message.addRecipients(Message.RecipientType.CC, cc.stream()
                    .map(t -> {
                        try {
                            return new InternetAddress(t);
                        } catch (Exception e) {
                            throw new IllegalStateException(e);
                        }
                    }).collect(Collectors.toList()).toArray(new InternetAddress[]{}));
        }
        if (bcc != null && !bcc.isEmpty()) {
            message.addRecipients(Message.RecipientType.BCC, bcc.stream()
                    .map(t -> {
                        try {
                            return new InternetAddress(t);
                        } catch (Exception e) {
                            throw new IllegalStateException(e);
                        }
                    }).collect(Collectors.toList()).toArray(new InternetAddress[]{}));
        }
        message.setSubject(subject);
        if (html) {
            // setContent with an explicit charset makes the body HTML encoded in UTF-8. setText in
            // the other branch produces a text/plain body.
            message.setContent(content, "text/html;charset=UTF-8");
        } else {
            message.setText(content);
        }
        // Updates the derived headers, such as Content-Type, so they match the content that was
        // just set.
        message.saveChanges();
        // Connects to the server using the session properties and blocks until the message is
        // sent. Any failure throws, so returning true only means no exception occurred.
        Transport.send(message);
        return true;
    }

    /**
     * Same flow as send, but each User becomes an InternetAddress whose display name is encoded as
     * UTF-8. That constructor can throw UnsupportedEncodingException, which is wrapped in
     * IllegalStateException like a parse failure.
     */
    public static boolean sendTo(List<User> target,
                        List<User> cc,
                        List<User> bcc,
                        String subject,
                        boolean html,
                        String content) throws MessagingException {
        Session session = getSession();
        MimeMessage message = new MimeMessage(session);
        message.setFrom(new InternetAddress(props.getProperty("mail.from")));
        if (target != null && !target.isEmpty()) {
            message.addRecipients(Message.RecipientType.TO, target.stream()
                    .map(t -> {
                        try {
                            return new InternetAddress(t.getAddress(), t.getName(), "UTF-8");
                        } catch (Exception e) {
                            throw new IllegalStateException(e);
                        }
                    }).collect(Collectors.toList()).toArray(new InternetAddress[]{}));
        }
        if (cc != null && !cc.isEmpty()) {
            message.addRecipients(Message.RecipientType.CC, cc.stream()
                    .map(t -> {
                        try {
                            return new InternetAddress(t.getAddress(), t.getName(), "UTF-8");
                        } catch (Exception e) {
                            throw new IllegalStateException(e);
                        }
                    }).collect(Collectors.toList()).toArray(new InternetAddress[]{}));
        }
        if (bcc != null && !bcc.isEmpty()) {
            message.addRecipients(Message.RecipientType.BCC, bcc.stream()
                    .map(t -> {
                        try {
                            return new InternetAddress(t.getAddress(), t.getName(), "UTF-8");
                        } catch (Exception e) {
                            throw new IllegalStateException(e);
                        }
                    }).collect(Collectors.toList()).toArray(new InternetAddress[]{}));
        }
        message.setSubject(subject);
        if (html) {
            message.setContent(content, "text/html;charset=UTF-8");
        } else {
            message.setText(content);
        }
        message.saveChanges();
        Transport.send(message);
        return true;
    }
}
