/*
 * The personal cabinet of the operator's server stand-in (not app code): the lk*.aspx actions and
 * lkserv.aspx. It opens the app's encrypted envelope with the key set the app uses for the action,
 * checks logins against the subscribers file, keeps every change in memory, "sends" passwords,
 * OTPs and e-mail codes by writing them to sms.txt / mail.txt in the server's state folder, and
 * answers in the same envelope.
 */
package server;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

class Cabinet {

    /** Key string prefix and IV string of each key set: A for lk*.aspx, B and C for lkserv.aspx. */
    private static final String[][] KEYS = {
            {"CRYPT_KEY_PART_PLACEHOLDER", "CRYPT_IV_PLACEHOLDER"},
            {"ENCRYPTION_KEY_PLACEHOLDER", "ENCRYPTION_IV_PLACEHOLDER"},
            {"C key Android 123123 9203213", "IV Android 123123 9203213"}};

    static class Svc {
        final Map<String, String> attrs = new HashMap<String, String>();
        final List<Svc> children = new ArrayList<Svc>();
    }

    static class Subscriber {
        String ctn, password, email, tariff, tariffTitle, otp, pendingEmail, pendingCode;
        double balance;
        boolean pponly, anydev, otpRequired, emailConfirmed;
        final List<Svc> services = new ArrayList<Svc>();
        final List<String> promos = new ArrayList<String>();
        final List<String[]> history = new ArrayList<String[]>();
    }

    private final OperatorServer mServer;
    private final List<Subscriber> mSubscribers = new ArrayList<Subscriber>();
    private final Random mRandom = new Random();

    Cabinet(OperatorServer server, File file) {
        mServer = server;
        try {
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement();
            NodeList list = root.getElementsByTagName("subscriber");
            for (int i = 0; i < list.getLength(); i++) {
                Element e = (Element) list.item(i);
                Subscriber s = new Subscriber();
                s.ctn = e.getAttribute("ctn");
                s.password = e.getAttribute("password");
                s.email = e.getAttribute("email");
                s.tariff = e.getAttribute("tariff");
                s.tariffTitle = e.getAttribute("tariffTitle");
                s.balance = Double.parseDouble(e.getAttribute("balance"));
                s.pponly = "1".equals(e.getAttribute("pponly"));
                s.anydev = "1".equals(e.getAttribute("anydev"));
                s.otpRequired = "1".equals(e.getAttribute("otp"));
                s.emailConfirmed = !"0".equals(e.getAttribute("emailConfirmed"));
                for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
                    if ("service".equals(n.getNodeName())) {
                        s.services.add(service((Element) n));
                    } else if ("promo".equals(n.getNodeName())) {
                        Element p = (Element) n;
                        s.promos.add("<promo servid=\"" + esc(p.getAttribute("servid")) + "\" title=\""
                                + esc(p.getAttribute("title")) + "\">" + esc(p.getTextContent()) + "</promo>");
                    }
                }
                mSubscribers.add(s);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Svc service(Element e) {
        Svc s = new Svc();
        for (int i = 0; i < e.getAttributes().getLength(); i++) {
            s.attrs.put(e.getAttributes().item(i).getNodeName(), e.getAttributes().item(i).getNodeValue());
        }
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if ("service".equals(n.getNodeName())) {
                s.children.add(service((Element) n));
            }
        }
        return s;
    }

    static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    // ---------------------------------------------------------------- envelope

    private static byte[] cipher(int mode, String[] keys, String appId, byte[] data) throws Exception {
        MessageDigest sha = MessageDigest.getInstance("SHA-256");
        byte[] key = sha.digest((keys[0] + appId).getBytes(StandardCharsets.UTF_8));
        byte[] iv = sha.digest(keys[1].getBytes(StandardCharsets.UTF_8));
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(mode, new SecretKeySpec(Arrays.copyOf(key, 16), "AES"), new IvParameterSpec(Arrays.copyOf(iv, 16)));
        return c.doFinal(data);
    }

    String answer(String action, Map<String, String> q) throws Exception {
        String appId = String.valueOf(q.get("app"));
        byte[] edata = Base64.getMimeDecoder().decode(String.valueOf(q.get("edata")));
        for (String[] keys : action.equals("lkserv") ? Arrays.copyOfRange(KEYS, 1, 3) : Arrays.copyOfRange(KEYS, 0, 1)) {
            String plain;
            try {
                plain = new String(cipher(Cipher.DECRYPT_MODE, keys, appId, edata), StandardCharsets.UTF_8);
            } catch (Exception wrongKey) {
                continue;
            }
            String xml = act(action, appId, OperatorServer.query(plain));
            return Base64.getEncoder().encodeToString(cipher(Cipher.ENCRYPT_MODE, keys, appId, xml.getBytes(StandardCharsets.UTF_8)));
        }
        return "";
    }

    // ---------------------------------------------------------------- replies

    private static String ack(String text) {
        return "<odp><error code=\"0\" text=\"" + esc(text) + "\"/></odp>";
    }

    private static String error(int code, String text) {
        return "<odp><error code=\"" + code + "\" text=\"" + esc(text) + "\"/><operation><result code=\"" + code
                + "\" message=\"" + esc(text) + "\"/></operation></odp>";
    }

    private static String now() {
        return new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.US).format(new Date());
    }

    private Subscriber find(String number) {
        String digits = number == null ? "" : number.replaceAll("\\D", "");
        for (Subscriber s : mSubscribers) {
            if (!digits.isEmpty() && s.ctn.endsWith(digits)) {
                return s;
            }
        }
        return null;
    }

    private String code() {
        return String.format(Locale.US, "%04d", mRandom.nextInt(10000));
    }

    /** Null when the login may go on, else the error reply: 6 wrong login, 16 OTP needed. */
    private String check(Subscriber s, Map<String, String> q) {
        if (s == null || !s.password.equals(q.get("p"))) {
            return error(6, "Invalid number or password");
        }
        if (s.otpRequired && (s.otp == null || !s.otp.equals(q.get("otp")))) {
            s.otp = code();
            mServer.append("sms.txt", s.ctn + " OTP " + s.otp);
            return error(16, "Enter the one-time password sent by SMS");
        }
        return null;
    }

    private String act(String action, String appId, Map<String, String> q) {
        Subscriber s = find(q.containsKey("u") ? q.get("u") : q.get("ctn"));
        String failed;
        switch (action) {
            case "lkauthorize":
            case "lksubscriberinfo":
            case "lkbalance":
                failed = check(s, q);
                return failed != null ? failed : data(s);
            case "lkreg":
                if (s == null) {
                    return error(12, "Unknown phone number");
                }
                s.password = code() + code();
                mServer.append("sms.txt", s.ctn + " PASSWORD " + s.password);
                return "<odp><error code=\"0\" text=\"The password is sent by SMS\"/><CTN value=\"" + s.ctn + "\"/></odp>";
            case "lkservicelog":
                failed = check(s, q);
                return failed != null ? failed : serviceLog(s, Integer.parseInt(q.getOrDefault("count", "10")));
            case "lkservice":
            case "lkserv":
                failed = check(s, q);
                return failed != null ? failed : command(s, q.get(action.equals("lkserv") ? "bnumber" : "cmd"), q.get("desc"), action);
            case "lkdetalization":
                failed = check(s, q);
                if (failed != null) {
                    return failed;
                }
                if (s.email.isEmpty() || !s.emailConfirmed) {
                    return "<odp><service><error code=\"15\" text=\"E-mail confirmation needed\"/></service></odp>";
                }
                mServer.append("mail.txt", s.email + " DETALIZATION " + q.get("sdate") + "-" + q.get("edate") + " " + q.get("type"));
                history(s, "detalization", "Detalization " + q.get("sdate") + "-" + q.get("edate"), "OK");
                return "<odp><service><operation><ctn>" + s.ctn + "</ctn><result code=\"0\" message=\"The detalization is sent to "
                        + esc(s.email) + "\"/></operation></service></odp>";
            case "lkuconfset":
                failed = check(s, q);
                if (failed != null) {
                    return failed;
                }
                if (q.containsKey("password")) {
                    s.password = q.get("password");
                    return ack("The password is changed");
                }
                if (q.containsKey("email")) {
                    s.pendingEmail = q.get("email");
                    s.pendingCode = code();
                    mServer.append("mail.txt", s.pendingEmail + " CODE " + s.pendingCode);
                    return ack("The code is sent to " + s.pendingEmail);
                }
                s.pponly = "1".equals(q.get("pponly"));
                s.anydev = "1".equals(q.get("anydev"));
                return ack("The settings are saved");
            case "lkregisteremailcheck":
                for (Subscriber one : mSubscribers) {
                    if ((s == null || one == s) && one.pendingCode != null && one.pendingCode.equals(q.get("code"))) {
                        one.email = one.pendingEmail;
                        one.emailConfirmed = true;
                        one.pendingCode = null;
                        return ack("The e-mail is confirmed");
                    }
                }
                return error(9, "Wrong confirmation code");
            case "lkregister":
                s = find(mServer.msisdnOf(appId));
                if (s == null) {
                    return error(12, "The number of this device is unknown");
                }
                s.password = q.get("p");
                s.pponly = "1".equals(q.get("pponly"));
                s.anydev = "1".equals(q.get("anydev"));
                if (q.get("email") == null || q.get("email").isEmpty()) {
                    return ack("You are registered");
                }
                s.pendingEmail = q.get("email");
                s.pendingCode = code();
                mServer.append("mail.txt", s.pendingEmail + " CODE " + s.pendingCode);
                return "<odp><error code=\"15\" text=\"Enter the code sent to " + esc(s.pendingEmail) + "\"/></odp>";
            case "lkusendotp":
                if (s == null) {
                    return error(12, "Unknown phone number");
                }
                s.otp = code();
                mServer.append("sms.txt", s.ctn + " OTP " + s.otp);
                return ack("The one-time password is sent by SMS");
            case "lkurecpwdbyemail":
                if (s == null || s.otp == null || !s.otp.equals(q.get("otp"))) {
                    return error(9, "Wrong one-time password");
                }
                s.password = code() + code();
                mServer.append("mail.txt", s.email + " PASSWORD " + s.password);
                return ack("The new password is sent to your e-mail");
            case "lksupport":
                failed = check(s, q);
                if (failed != null) {
                    return failed;
                }
                mServer.append("support.txt", s.ctn + " <" + q.get("email") + "> " + q.get("name") + ": " + q.get("subject") + ": " + q.get("question"));
                return ack("Your question is sent");
            default:
                return error(99, "Unknown request");
        }
    }

    private void history(Subscriber s, String command, String description, String result) {
        s.history.add(0, new String[] {now(), command, description, result});
    }

    private static Svc findService(List<Svc> list, String cmd) {
        for (Svc svc : list) {
            if (cmd != null && cmd.equals(svc.attrs.get("cmd"))) {
                return svc;
            }
            Svc inner = findService(svc.children, cmd);
            if (inner != null) {
                return inner;
            }
        }
        return null;
    }

    private static boolean remove(List<Svc> list, Svc target) {
        return list.remove(target) || list.stream().anyMatch(svc -> remove(svc.children, target));
    }

    /** Runs a service command: a switch flips its service, an icon command does what it names. */
    private String command(Subscriber s, String cmd, String desc, String action) {
        Svc svc = findService(s.services, cmd);
        String message;
        if (svc != null) {
            String title = svc.attrs.getOrDefault("cmdTitle", "");
            if ("icon_DeleteContact".equals(title)) {
                remove(s.services, svc);
                message = svc.attrs.get("title") + " is deleted";
            } else {
                boolean on = "icon_SetOn".equals(title) || (!"icon_SetOff".equals(title) && !"active".equals(svc.attrs.get("state")));
                svc.attrs.put("state", on ? "active" : "disabled");
                double price = Double.parseDouble(svc.attrs.getOrDefault("price", "0"));
                if (on && price > 0) {
                    s.balance -= price;
                }
                message = svc.attrs.get("title") + (on ? " is on" : " is off");
            }
        } else {
            message = "Request " + cmd + " is accepted";
        }
        history(s, cmd, desc == null ? "" : desc, "OK");
        if (action.equals("lkservice")) {
            return "<odp><service><operation><ctn>" + s.ctn + "</ctn><result code=\"0\" message=\"" + esc(message) + "\"/></operation></service></odp>";
        }
        return ack(message);
    }

    private static String serviceLog(Subscriber s, int count) {
        StringBuilder sb = new StringBuilder("<odp><error code=\"0\"/><serviceLog>");
        for (String[] e : s.history.subList(0, Math.min(count, s.history.size()))) {
            sb.append("<entry><date>").append(e[0]).append("</date><command>").append(esc(e[1])).append("</command><description>")
                    .append(esc(e[2])).append("</description><result>").append(e[3]).append("</result></entry>");
        }
        return sb.append("</serviceLog></odp>").toString();
    }

    private static void services(StringBuilder sb, List<Svc> list) {
        for (Svc svc : list) {
            sb.append("<service");
            for (Map.Entry<String, String> a : svc.attrs.entrySet()) {
                sb.append(' ').append(a.getKey()).append("=\"").append(esc(a.getValue())).append('"');
            }
            sb.append('>');
            services(sb, svc.children);
            sb.append("</service>");
        }
    }

    private static String data(Subscriber s) {
        String balance = String.format(Locale.US, "%.2f", s.balance);
        StringBuilder sb = new StringBuilder("<odp><error code=\"0\" text=\"\"/><CTN value=\"" + s.ctn + "\"/><lists>");
        sb.append("<list id=\"subscriber\" title=\"Subscriber\"><ctn>").append(s.ctn).append("</ctn><balance>").append(balance)
                .append("</balance><date>").append(now()).append("</date><heMSISDN>").append(s.ctn).append("</heMSISDN><email>")
                .append(esc(s.email)).append("</email><pponly>").append(s.pponly ? 1 : 0).append("</pponly><anydev>")
                .append(s.anydev ? 1 : 0).append("</anydev></list>");
        sb.append("<list id=\"base\" title=\"Personal cabinet\">")
                .append("<item id=\"currentTp\" title=\"Tariff\" servid=\"").append(esc(s.tariff)).append("\">").append(esc(s.tariffTitle)).append("</item>")
                .append("<item id=\"serviceList\" title=\"Services\"/><item id=\"eventLog\" title=\"Request history\"/>")
                .append("<item id=\"serviceLog\" title=\"Detalization\"/><item id=\"serviceLogMessage\" title=\"Detalization is sent to your e-mail\"/>")
                .append("<item id=\"changePassword\" title=\"Change password\"/><item id=\"emailSettings\" title=\"E-mail\"/>")
                .append("<item id=\"setFlags\" title=\"Access settings\"/>");
        for (String promo : s.promos) {
            sb.append(promo);
        }
        sb.append("<group id=\"balance\" title=\"Balance\" expandable=\"0\"><item title=\"Main\">").append(balance).append("</item></group></list>");
        sb.append("<list id=\"serviceList\" title=\"Services\">");
        services(sb, s.services);
        return sb.append("</list></lists></odp>").toString();
    }
}
