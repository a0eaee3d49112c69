/*
 * Parses an invitation ticket by scanning it for attribute="value" pairs, then builds a
 * credentials string from the result. A ticket with an RCTICKET value gives hosts, a target host
 * and a pass stub (ticketType 1). A ticket containing "<E>" gives a ticket id, a session id and
 * hosts (ticketType 2). All lookups share the currentPos cursor, so their order matters.
 * parseTicket must run, and password must be set, before buildCredentials is called.
 */
package com.privitra;

import com.privitra.tools.DataUtil;
import com.privitra.tools.Hex;
import com.privitra.tools.NumberUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 *  The information remote assistance needs
 *
 */
public class AssistanceInfo {
   private static final Logger LOGGER = Logger.getLogger(AssistanceInfo.class.getName());

   /**
    * The user name used for assistance
    */
   private String userName;
   /**
    * Index of the closing quote of the last value findAttribute found; later lookups start from
    * it.
    */
   private int currentPos = 0;
   /**
    *
    * RCTICKET attribute
    */
   public String rcTicket;

   /**
    * The password the user gave
    */
   public String password;

   /**
    * Where to connect to the server
    */
   public HostPort[] hosts;
   public String targetHost;
   public String targetName;

   /**
    * PassStub attribute
    */
   public String passStub;

   /**
    * ID attribute
    */
   public String ticketId;

   public SessionListener controlListener;

   /**
    * SID attribute value
    */
   public int sessionId;

   public int ticketType;

   /**
    * Returns the text between attrName=" (sought from position) and the next double quote, or null
    * if either one is absent. Example: in a USERNAME="bob" searched from 0, the value spans 12 to
    * 15, so it returns "bob" and currentPos becomes 15. A missing key leaves currentPos unchanged.
    */
   private final String findAttribute(final String s, final String attrName, final int position) {
      final String keyString = attrName + "=\"";
      int beginIndex = s.indexOf(keyString, position);
      if (beginIndex == -1) {
         return null;
      }
      beginIndex += keyString.length();
      final int endIndex = s.indexOf('\"', beginIndex);
      currentPos = endIndex;
      if (endIndex == -1) {
         return null;
      }

      return s.substring(beginIndex, endIndex);
   }

   public final void parseTicket(final String inviteTicket) throws SAXException, IOException, ParserConfigurationException {
      // The USERNAME search starts at offset 40 (0x28), so text before it is never matched.
      userName = findAttribute(inviteTicket, "USERNAME", 0x28);
      // The value is discarded; when found, this lookup only moves currentPos past it, so the
      // RCTICKET search starts after it.
      findAttribute(inviteTicket, "LHTICKET", currentPos + 1);

      rcTicket = findAttribute(inviteTicket, "RCTICKET", currentPos + 1);

      this.ticketType = 1;
      if (rcTicket != null) {
         // Field 2 of RCTICKET is a semicolon-separated host:port list and field 4 is the target
         // host: "a,b,h1:3389;h2:3390,c,srv" gives two hosts and targetHost "srv".
         final String[] rcSettings = rcTicket.split(",");
         final String addressList = rcSettings[2];
         final String[] addrList = addressList.split(";");
         hosts = new HostPort[addrList.length];
         for (int i = 0; i < hosts.length; i++) {
            final int pos = addrList[i].indexOf(":");
            hosts[i] = new HostPort(addrList[i].substring(0, pos), NumberUtil.parseInt(addrList[i].substring(pos + 1)));

         }
         //host domain name
         targetHost = rcSettings[4];

         final String encryptStr = findAttribute(inviteTicket, "RCTICKETENCRYPTED", currentPos + 1);
         final boolean rcTicketEncryped = "1".equals(encryptStr);

         final String startStr = findAttribute(inviteTicket, "DtStart", 0);
         final long startDate = Long.parseLong(startStr);
         final String lenStr = findAttribute(inviteTicket, "DtLength", 0);
         final int ticketLen = NumberUtil.parseInt(lenStr);

         passStub = findAttribute(inviteTicket, "PassStub", 0);
         final int pwdLen = NumberUtil.parseInt(findAttribute(inviteTicket, "L", 0));
         return;
      }

      if (inviteTicket.indexOf("<E>") != -1) { // <E>
         final String tvssrvGUID = findAttribute(inviteTicket, "KH", 0);
         this.ticketId = findAttribute(inviteTicket, "ID", 0);
         // Sought after the ID value and parsed as a base-10 long, then cast so that only its low
         // 32 bits are kept.
         sessionId = (int) Long.parseLong(findAttribute(inviteTicket, "SID", currentPos), 10);

         final List<HostPort> tempList = new ArrayList<HostPort>();
         String portStr = null;
         // Each P value pairs with the N value after it; the N lookup moves currentPos on, so the
         // next P search starts past that pair.
         while ((portStr = findAttribute(inviteTicket, "P", currentPos)) != null) {
            String sitename = findAttribute(inviteTicket, "N", currentPos);
            tempList.add(new HostPort(sitename, NumberUtil.parseInt(portStr)));
         }
         this.hosts = tempList.toArray(new HostPort[tempList.size()]);
         this.ticketType = 2;
         return;
      }
      throw new RuntimeException("No LHTICKET or RCTICKET found");

   }

   /**
    * The MD5 digest of password in UTF-16LE becomes the Rc4Cipher key. That cipher then runs over
    * passStub's UTF-16LE bytes, prefixed with their 4-byte little-endian length, and the result is
    * hex-encoded in upper case. Returns null when passStub is null or empty.
    */
   private String computePassword() throws UnsupportedEncodingException, NoSuchAlgorithmException {

      if (passStub == null || passStub.length() == 0) {
         return null;
      }
      byte[] pwdBuffer = password.getBytes("UTF-16LE");
      final MessageDigest md5 = MessageDigest.getInstance("MD5");
      md5.update(pwdBuffer);
      pwdBuffer = md5.digest();

      final Rc4Cipher key = new Rc4Cipher();
      key.setKey(pwdBuffer);

      pwdBuffer = passStub.getBytes("UTF-16LE");
      // The first 4 bytes hold the length
      final byte[] newpwdbuf = new byte[pwdBuffer.length + 4];
      // The prefix is the byte count, not the character count: passStub "ab" gives 4, so the
      // buffer is 8 bytes.
      DataUtil.setLittleEndian32(newpwdbuf, 0, pwdBuffer.length);

      System.arraycopy(pwdBuffer, 0, newpwdbuf, 4, pwdBuffer.length);

      key.crypt(newpwdbuf, 0, newpwdbuf.length, newpwdbuf, 0);
      final String passStr = new String(Hex.encodeHex(newpwdbuf));
      return passStr.toUpperCase();

   }

   /**
    * Builds the credentials string of user name and password
    *
    * @return the credentials string
    */
   public final String buildCredentials() {
      // Tickets of type 2, the "<E>" form, produce no credentials.
      final boolean isInviteLh = (ticketType == 2);

      if (isInviteLh) {
         return "";
      }
      final StringBuilder credential = new StringBuilder();

      // 5 = the length of "NAME="
      int length = userName.length() + 5;
      // Each field is written as its decimal length, a semicolon, then the field itself: userName
      // "bob" gives "8;NAME=bob".
      credential.append(length);
      credential.append(';').append("NAME=").append(userName);

      String computedPassword = null;

      // Any exception from computePassword is logged, and the PASS field is then left out.
      try {
         computedPassword = computePassword();
      } catch (final Exception e) {
         LOGGER.log(Level.SEVERE, e.getMessage(), e);
      }

      if (computedPassword != null) {
         length = computedPassword.length() + 5;

         // Appended right after the NAME field with no separator: a 16-character password gives
         // "8;NAME=bob21;PASS=...".
         credential.append(length).append(';').append("PASS=").append(computedPassword);
      }

      return credential.toString();
   }
}
