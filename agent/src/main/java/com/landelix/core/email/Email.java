/*
 * Builds a MIME message from four set fields and sends it through JavaMail in one call. send()
 * reads the SMTP settings on every call and wraps any MessagingException in an EmailException that
 * names the subject.
 */
package com.landelix.core.email;

import com.landelix.agent.config.AgentSettings;

import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * A plain text email, sent through the SMTP server of the agent's settings (smtp.host, default
 * localhost; smtp.port, default 25).
 */
public class Email {
    private String from;
    private String to;
    private String subject;
    private String message;

    public void setFrom(String from) {
        this.from = from;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void send() throws EmailException {
        Properties props = new Properties();
        props.put("mail.smtp.host", AgentSettings.CONFIG.containsKey("smtp.host") ? AgentSettings.CONFIG.get("smtp.host") : "localhost");
        props.put("mail.smtp.port", AgentSettings.CONFIG.containsKey("smtp.port") ? AgentSettings.CONFIG.get("smtp.port") : "25");
        // Both values are in milliseconds, here 10 seconds each; JavaMail's default is to wait
        // without limit for a silent server.
        props.put("mail.smtp.connectiontimeout", "10000");
        props.put("mail.smtp.timeout", "10000");
        try {
            // A new Session is made for each send, so changed settings take effect on the next
            // email.
            MimeMessage mail = new MimeMessage(Session.getInstance(props));
            mail.setFrom(new InternetAddress(from));
            // parse accepts a comma-separated list, so "to" may name several recipients.
            mail.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to));
            mail.setSubject(subject);
            // setText sends the body as plain text.
            mail.setText(message);
            Transport.send(mail);
        } catch (MessagingException e) {
            throw new EmailException("Could not send the email '" + subject + "'", e);
        }
    }
}
