/*
 * Static helpers that hoster classes use to scrape pages. findFormInputs pulls the field values of
 * one HTML form, fixUrl turns a link into an absolute one, and extractScriptDlLink runs a page's
 * download-button scripts in Rhino through evaluateScript to read the link they compute. No state
 * is kept between calls.
 */
package app.hoster;

import android.content.Context;

import com.solmeto.downmanager.AppLogger;

import com.faendir.rhino_android.RhinoAndroidHelper;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.nodes.Element;

import org.mozilla.javascript.Scriptable;

import org.jsoup.Jsoup;

public class HosterUtils {
    /**
     * A Rhino context is entered for each call and exited in finally, so it is released even when
     * evaluation throws. Optimization level -1 makes Rhino interpret the script instead of
     * generating bytecode, which Android cannot load. initSafeStandardObjects gives a scope
     * without access to Java classes. With eval true, the script is placed inside a template
     * literal passed to eval. Any exception yields an empty string.
     */
    public static String evaluateScript(Context context, String script, boolean eval) {
        try {
            org.mozilla.javascript.Context cx = new RhinoAndroidHelper(context).enterContext();
            cx.setOptimizationLevel(-1);
            Scriptable scope = cx.initSafeStandardObjects();
            try {
                if (eval) {
                    return cx.evaluateString(scope, "eval(`" + script + "`)", "<eval>", 0, null).toString();
                } else {
                    return cx.evaluateString(scope, script, "JavaScript", 0, null).toString();
                }
            } finally {
                org.mozilla.javascript.Context.exit();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Absolute URLs come back unchanged. Relative ones are resolved against only the scheme and
     * host of currentUrl, so "file.bin" lands at the host root; the result is then
     * percent-decoded, keeping '+' as it is. On any failure the input is returned as given.
     */
    public static String fixUrl(String videoUrl, String currentUrl) {
        try {
            URL url = new URL(videoUrl);
            if (url.getProtocol() == null) {
                URL requestUrl = new URL(currentUrl);
                String bUrl;
                // Only scheme and host are kept, so the port and path of currentUrl are dropped
                // when resolving.
                bUrl = requestUrl.getProtocol() + "://" + requestUrl.getHost();
                URL base = new URL(bUrl);
                URL absurl = new URL(base, videoUrl);
                videoUrl = absurl.toString();
                // '+' becomes %2B before decoding because URLDecoder would otherwise turn it into
                // a space. Example: "a+b%20c" decodes to "a+b c".
                videoUrl = URLDecoder.decode(videoUrl.replace("+", "%2B"), "UTF-8");
            }
        } catch (MalformedURLException malformedURLException) {
            // Relative link: resolve it against the host of the current page
            try {
                URL requestUrl = new URL(currentUrl);
                String baseUrl;
                baseUrl = requestUrl.getProtocol() + "://" + requestUrl.getHost();
                URL base = new URL(baseUrl);
                URL absurl = new URL(base, videoUrl);
                videoUrl = absurl.toString();
                videoUrl = URLDecoder.decode(videoUrl.replace("+", "%2B"), "UTF-8");
            } catch (Exception e) {
                e.printStackTrace();
                AppLogger.logError("fixurl", e.getLocalizedMessage());
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            AppLogger.logError("fixurl", e.getLocalizedMessage());
        }

        return videoUrl;
    }


    /**
     * Picks the body scripts of type text/javascript that set dlbutton's href and builds one
     * program from them. The program has the document stub, then one assignment for each
     * getElementById reference copying its value from the parsed page, then each script in
     * try/catch, and last the expression document.dlbutton.href. evaluateScript returns the value
     * of that expression. With no matching script, document.dlbutton is undefined, reading href
     * throws inside Rhino, and an empty string comes back.
     */
    public static String extractScriptDlLink(Context context, String response) {
        String code;
        Element doc = Jsoup.parse(response);

        AbstractCollection<Element> scripts = doc.select("body script[type='text/javascript']");
        ArrayList<String> scriptsDl = new ArrayList<>();
        for (Element script : scripts) {
            String scriptContent = script.data();
            if (scriptContent.contains("('dlbutton').href")) {
                scriptsDl.add(scriptContent);
            }
        }

        ArrayList<String> evalCode = new ArrayList<>();

        // Minimal document stub so the download scripts can run outside a browser
        evalCode.add("var document = {};");
        // getElementById creates an object for an id on its first call and returns that same
        // object afterwards. Values assigned before the scripts are therefore seen by them, and an
        // href a script sets can be read back as document.dlbutton.href. getAttribute(x) on such
        // an object returns its property x.
        evalCode.add("document.getElementById = function(x) {");
        evalCode.add("if (!this.hasOwnProperty(x)) {");
        evalCode.add("this[x] = {getAttribute : function(x) { return this[x] } }");
        evalCode.add("}");
        evalCode.add("return this[x]");
        evalCode.add("}");

        for (String scriptDl: scriptsDl) {
            // Group 1 is the element id and group 4 the attribute name read through getAttribute.
            // Example: getElementById('omg').getAttribute('class') gives "omg" and "class".
            Pattern pattern = Pattern.compile("getElementById\\([\"'](.+?)[\"']\\)(\\.)?(getAttribute\\([\"'])?([\\w]+)?([\"']\\))?");
            Matcher matcher = pattern.matcher(scriptDl);
            while (matcher.find()) {
                String elementId = matcher.group(1);
                String attr = matcher.group(4);
                AbstractCollection<Element> elements = doc.select("#" + elementId);
                ArrayList<String> elementVals = new ArrayList<>();
                for (Element element : elements) {
                    elementVals.add(element.attr(attr));
                }
                if (!elementVals.isEmpty()) {
                    // When several elements share the id, the last one's value is used.
                    String elementVal = elementVals.get(elementVals.size() - 1);
                    // Id, attribute and value are all escaped so quotes or line breaks inside them
                    // cannot end the JavaScript string literal. Example: a value a"b is written as
                    // a\"b.
                    String evalLine = "document.getElementById(\"" + escapeJsString(elementId) + "\")[\""
                            + escapeJsString(attr) + "\"] = \"" + escapeJsString(elementVal) + "\";";
                    evalCode.add(evalLine);
                }
            }
        }

        ArrayList<String> modifiedScripts = new ArrayList<>();
        for (String script : scriptsDl) {
            // Each script is wrapped so an error, such as a call the stub does not provide, does
            // not stop later scripts or the final read of the href.
            modifiedScripts.add(String.join("\n", "try {" + script, "} catch (err) {}"));
        }

        evalCode.addAll(modifiedScripts);
        evalCode.add("document.dlbutton.href");

        code = String.join("\n", evalCode);

        return evaluateScript(context, code, false);

    }

    private static String escapeJsString(String value) {
        if (value == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '\\' || c == '"' || c == '\'' || c == '`') {
                sb.append('\\').append(c);
            } else if (c < 0x20 || c == '\u2028' || c == '\u2029') {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * expr goes into the regex unescaped, so any regex syntax in it acts as pattern. The
     * case-insensitive match runs from the first form tag containing expr, lazily, to the next
     * form, body or html tag, opening or closing. Only the first form Jsoup finds is read, and
     * null is returned when there is none. A field's value attribute is taken, else its text
     * (textarea content). Fields with neither are left out, and a repeated name keeps its last
     * value.
     */
    public static HashMap<String, String> findFormInputs(String expr, String content) {
        String formInputPattern = String.format(
                "(?i)<form[^>]*%s[^>]*>" +
                        "(?<content>.*?)" +
                        "</?(form|body|html)[^>]*>"
                , expr);

        // The form whose tag holds expr is read; without one, the first form of the page is read
        Matcher formMatcher = Pattern.compile(formInputPattern, Pattern.DOTALL).matcher(content);
        Element document = Jsoup.parse(formMatcher.find() ? formMatcher.group() : content);
        AbstractCollection<Element> elements = document.select("form");

        for (Element element : elements) {
            AbstractCollection<Element> inputs = element.select("input, textarea");
            HashMap<String, String> data = new HashMap<>();
            for (Element input : inputs) {
                String name = input.attr("name");
                String value = input.attr("value");
                if (!value.isEmpty()) {
                    data.put(name, value);
                } else {
                    value = input.text();
                    if (!value.isEmpty()) {
                        data.put(name, value);
                    }
                }
            }
            return data;
        }
        return null;
    }
}
