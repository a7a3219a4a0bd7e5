package com.je.message.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.je.core.constants.doc.JEFileType;
import com.je.core.service.PCServiceTemplate;
import com.je.core.util.JEUUID;
import com.je.document.service.JeFileManager;
import com.je.message.service.EmailManager;
import com.je.message.vo.EmailInfoVo;
import com.je.message.vo.EmailMsgVo;
import com.je.test.ContextTest;

import java.util.Map;

import javax.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 邮件：系统邮件服务器指向本机的 GreenMail，发给两人带附件的邮件；个人邮箱的发件线程发送后记录发送状态
 */
public class EmailTest extends ContextTest {

    @Autowired
    private JeFileManager jeFileManager;
    @Autowired
    private EmailManager emailManager;
    @Autowired
    private PCServiceTemplate pcServiceTemplate;

    private GreenMail greenMail;
    private String token;
    private String[] previous;

    @Before
    public void startSmtp() throws Exception {
        // One SMTP server on a fixed port, started per test and stopped in stopSmtp.
        greenMail = new GreenMail(new ServerSetup(9117, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        greenMail.start();
        token = adminToken();
        // Host, port and sender go to the local server, and SERVERVALIDATE is set to "0". The
        // replaced values are kept for restoring.
        previous = writeSysVars(token, "JE_SYS_EMAIL_SERVERHOST", "127.0.0.1", "JE_SYS_EMAIL_SERVERPORT", "9117",
                "JE_SYS_EMAIL_USERNAME", "noreply@je.test", "JE_SYS_EMAIL_SERVERVALIDATE", "0");
    }

    @After
    public void stopSmtp() throws Exception {
        // Restores the mail settings before the server stops.
        writeSysVars(token, previous);
        greenMail.stop();
    }

    @Test
    public void sendEmailMsgWithAttachment() throws Exception {
        // A unique file under the upload tem folder; its path goes in addresses and the name shown
        // for it goes in fileNames.
        String path = "/JE/data/upload/tem/" + JEUUID.uuid() + ".txt";
        jeFileManager.createFile(path, "附件内容", "UTF-8", JEFileType.PROJECT);
        String subject = "测试邮件" + JEUUID.uuid();
        // receiveEmail is a JSON array of {code: address, text: name}, one entry per receiver.
        assertEquals("发送成功", answer(post("/je/message/message/sendEmailMsg").param("tokenId", token)
                .param("receiveEmail", "[{\"code\":\"u1@je.test\",\"text\":\"用户一\"},{\"code\":\"u2@je.test\",\"text\":\"用户二\"}]")
                .param("subject", subject).param("contextType", "HTML").param("context", "<b>正文</b>")
                .param("fileNames", "说明.txt").param("addresses", path)).getString("obj"));
        // Waits up to 150 × 100 ms = 15 s for two received messages before reading the first.
        for (int i = 0; i < 150 && greenMail.getReceivedMessages().length < 2; i++) {
            Thread.sleep(100);
        }
        MimeMessage mail = greenMail.getReceivedMessages()[0];
        assertEquals(subject, mail.getSubject());
        // A single message lists both addresses as recipients.
        assertEquals(2, mail.getAllRecipients().length);
        String raw = GreenMailUtil.getWholeMessage(mail);
        assertTrue(raw.contains("filename="));
        // The attachment body sits base64-encoded in the raw message, so the test compares it with
        // the encoded UTF-8 bytes of the file text.
        assertTrue(raw.contains(java.util.Base64.getEncoder().encodeToString("附件内容".getBytes("UTF-8"))));
    }

    @Test
    public void personalMailboxThreadRecordsTheSendStatus() throws Exception {
        String pk = JEUUID.uuid();
        // The row whose id is handed to send; the sending side records its outcome in it.
        pcServiceTemplate.executeSql("INSERT INTO JE_SYS_EMAILDATA (JE_SYS_EMAILDATA_ID,EMAILDATA_BT) VALUES (?,?)", new Object[]{pk, "个人邮件"});
        // A personal mailbox pointing at the same local SMTP server, with sendAuth "0".
        EmailInfoVo mailbox = new EmailInfoVo();
        mailbox.setAddress("me@je.test");
        mailbox.setSmtp("127.0.0.1");
        mailbox.setSendPort(9117);
        mailbox.setSendAuth("0");
        emailManager.send(new EmailMsgVo("friend@je.test", "个人邮件", "TEXT", "你好"), mailbox, pk);
        // Waits up to 15 s for the one mail.
        assertTrue(greenMail.waitForIncomingEmail(15000, 1));
        Map row = null;
        // The status can be written after the mail arrives, so the row is re-read every 100 ms for
        // up to about 5 s until EMAILDATA_TDZT is set.
        for (int i = 0; i < 50 && (row == null || row.get("EMAILDATA_TDZT") == null); i++) {
            Thread.sleep(100);
            row = pcServiceTemplate.queryMapBySql("SELECT EMAILDATA_ZT,EMAILDATA_TDZT FROM JE_SYS_EMAILDATA WHERE JE_SYS_EMAILDATA_ID=?", new Object[]{pk}).get(0);
        }
        // After a successful send the row shows ZT "send" and TDZT "1".
        assertEquals("send", row.get("EMAILDATA_ZT"));
        assertEquals("1", row.get("EMAILDATA_TDZT"));
        pcServiceTemplate.executeSql("DELETE FROM JE_SYS_EMAILDATA WHERE JE_SYS_EMAILDATA_ID=?", new Object[]{pk});
    }
}
