package com.privitra;

import com.privitra.tools.ArrayUtils;

public final class RedirectInfo {

   public String targetNetAddress;
   public int sessionId;
   public int flags;

   public String user;
   public boolean pwdEncrypted;
   public byte[] pwdBytes;
   public String password;

   public String domain;

   public byte[] tsvUrlBytes;
   public byte[] redirectionGuid;
   public String[] addresses;

   public byte[] securityData;
   public byte[] certificate;

   @Override
   public final String toString() {
      // Prints certLen as 0 when there is no certificate. tsvUrlBytes are decoded with the
      // platform default charset. The password shows only as set or not; pwdBytes and
      // securityData are not printed.
      final StringBuilder sb = new StringBuilder("Redreict info");
      sb.append(", flags:").append(flags);
      sb.append(" sessionId:").append(sessionId);

      sb.append(" targetNetAddress:").append(targetNetAddress);

      sb.append(" pwdEncrypted:").append(pwdEncrypted);
      sb.append(" user:").append(user);
      sb.append(" pwd:").append(password == null ? null : "***");
      sb.append(" domain:").append(domain);
      sb.append(" tsvUrl:").append(tsvUrlBytes == null ? "" : new String(tsvUrlBytes));
      sb.append(" addresses:").append(ArrayUtils.join(addresses, ","));
      sb.append(" certLen:").append(certificate == null ? 0 : certificate.length);
      return sb.toString();
   }

}
