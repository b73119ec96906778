/*
 * Maps integer error codes to message strings in one static HashMap shared by all callers. The
 * lazily created singleton seeds that map with seven communication-error messages. init then
 * merges entries parsed from an XML stream or, when none is given, from the exceptioncode_list.xml
 * asset of the supplied Context, and setExceptionCodeToMsgMapping merges a caller's map. Later
 * entries overwrite earlier ones for the same code, and code2String reads the map with a fallback
 * text for unknown codes.
 */
package com.pax.commonlib.exception;

import android.content.Context;

import com.pax.commonlib.log.AppDebug;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ExceptionCodeParser {
    /**
     * Set by init and used only when parseCodeList has to open the asset itself.
     */
    private static Context context = null;

    private static ExceptionCodeParser instance = null;

    private static HashMap<Integer, String> codeMessages = new HashMap<Integer, String>();

    private ExceptionCodeParser() {
        loadDefaultMessages();
    }

    public synchronized static ExceptionCodeParser getInstance() {
        // getInstance is synchronized, so concurrent first calls still create a single instance
        // and load the defaults once.
        if (instance == null) {
            instance = new ExceptionCodeParser();
        }

        return instance;
    }

    // parse the exception codelist of the xml file
    private static boolean parseCodeList(InputStream is) {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // reject DOCTYPE declarations where the parser supports it, to avoid external entities
        try {
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException ignored) {
            // feature not supported by this parser
        }
        InputStream opened = null;
        // A null stream means read the bundled asset; only a stream opened here is closed in
        // finally, and a caller's stream is left open.
        if (is == null) {
            try {
                is = context.getAssets().open("exceptioncode_list.xml");
                opened = is;
            } catch (Exception e) {
                AppDebug.w("ExceptionCodeParser", "open exceptioncode_list.xml failed!");
                return false;
            }
        }

        try {
            DocumentBuilder builder = factory.newDocumentBuilder();
            final Document doc = builder.parse(is);
            NodeList codeList = doc.getDocumentElement().getElementsByTagName("err");

            for (int i = 0; i < codeList.getLength(); i++) {
                final Element e = (Element) codeList.item(i);
                // The code attribute is read as hex, so "-20001" yields -131073; a non-hex value
                // throws, ends the loop and returns false, but entries already added stay in the
                // map.
                Integer code = Integer.parseInt(e.getAttribute("code"), 16);
                String msg = e.getAttribute("message");
                codeMessages.put(code, msg);
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (opened != null) {
                try {
                    opened.close();
                } catch (Exception ignored) {
                    // nothing more to do
                }
            }
        }
        return false;
    }

    // default map the exception code to message
    private void loadDefaultMessages() {
        codeMessages.put(-131073, "通讯错误-连接失败");
        codeMessages.put(-131074, "通讯错误-发送失败");
        codeMessages.put(-131075, "通讯错误-接收失败");
        codeMessages.put(-131076, "通讯错误-拆链失败");
        codeMessages.put(-131077, "通讯错误-HTTP GET失败");
        codeMessages.put(-131078, "通讯错误-HTTP POST失败");
        codeMessages.put(-131079, "通讯错误-取消操作");
    }

    public String code2String(int code) {
        String result = codeMessages.get(code);
        if (result == null) {
            // Unknown codes get a fallback text that includes the decimal code.
            result = "Undefined Error Code:(" + code + ")";
        }
        return result;
    }

    public void init(Context ctx) {
        context = ctx;
        parseCodeList(null);
    }

    public void init(Context ctx, InputStream codeListXml) {
        context = ctx;
        parseCodeList(codeListXml);
    }

    /**
     * Null is ignored; entries overwrite defaults and parsed values with the same key.
     */
    public void setExceptionCodeToMsgMapping(Map<Integer, String> errMsgs) {
        if (errMsgs != null) {
            for (Map.Entry<Integer, String> e : errMsgs.entrySet()) {
                codeMessages.put(e.getKey(), e.getValue());
            }
        }
    }
}
