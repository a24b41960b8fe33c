package tv.wizzard.podcastapp.Widgets;

import android.text.Editable;
import android.text.Html;

import org.xml.sax.XMLReader;

import java.util.Stack;

/**
 * Renders ul, ol and li tags that Html.fromHtml leaves to a tag handler: each item starts on its
 * own line with a bullet, or its number inside ol, indented one step per enclosing list.
 */
public class HtmlListTagHandler implements Html.TagHandler {
    private static final String TAG = "HtmlListTagHandler";
    private static final int UNORDERED = -1;
    private static final String INDENT = "    ";

    // One entry per open list: UNORDERED, or the number of the next item in an ol.
    private final Stack<Integer> mLists = new Stack<>();

    @Override
    public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
        if (tag.equalsIgnoreCase("ul") || tag.equalsIgnoreCase("ol")) {
            if (opening) {
                mLists.push(tag.equalsIgnoreCase("ol") ? 1 : UNORDERED);
            } else if (!mLists.isEmpty()) {
                mLists.pop();
            }
            startNewLine(output);
        } else if (tag.equalsIgnoreCase("li")) {
            startNewLine(output);
            if (opening) {
                for (int i = 1; i < mLists.size(); i++) {
                    output.append(INDENT);
                }
                if (mLists.isEmpty() || mLists.peek() == UNORDERED) {
                    output.append("\u2022 ");
                } else {
                    int number = mLists.pop();
                    output.append(number + ". ");
                    mLists.push(number + 1);
                }
            }
        }
    }

    private void startNewLine(Editable output) {
        if (output.length() > 0 && output.charAt(output.length() - 1) != '\n')
            output.append("\n");
    }
}
