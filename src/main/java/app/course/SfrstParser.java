/*
 * Parses a tab-separated team list, called SmartTerminal in its error messages, into Team objects.
 * parseFile requires a UTF-8 byte order mark, skips its three bytes, then takes one line at a time
 * from readFields. The first line must carry h000000 and version v5.01, and each later line whose
 * first field starts with 'c' goes to parseUserLine. Teams collect in a map keyed by the number
 * after that 'c', so a repeated key keeps the last line, and the list comes back in the map's
 * order rather than file order.
 */
package app.course;

import android.text.TextUtils;

import app.log.Logger;
import ocad.io.CharsetDetector;
import ocad.io.Source;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;

public abstract class SfrstParser
{
    /**
     * Text reads plain characters and QText is inside quotes. Quote follows a quote seen inside
     * quotes. CR follows a carriage return, and from there everything up to the newline is
     * dropped.
     */
    private enum ParseState
    {
        Text,
        QText,
        Quote,
        CR
    }

    /**
     * Needs at least nine fields, which are trimmed in place. The key is the first field minus its
     * leading character, so "c000012" gives 12.
     */
    private static void parseUserLine(HashMap out,String[] fields, int lineNum) throws CourseParseException
    {
        if (fields.length < 9)
            throw new CourseParseException("SmartTerminal: wrong user fields count", TextUtils.join(" ", fields), lineNum);

        for (int i = fields.length - 1; i >= 0; i--)
            fields[i] = fields[i].trim();

        int pos;
        try
        {
            pos = Integer.parseInt(fields[0].substring(1));
        } catch (NumberFormatException e)
        {
            throw new CourseParseException(e.getMessage(), fields[0], lineNum);
        }
        String label = Team.combine(fields[3].trim(), fields[4].trim(), fields[7].trim());
        Team team;
        try
        {
            // When the second field is not a number, the team is built from the label alone.
            int number=Integer.parseInt(fields[1]);
            team = new Team(number, label);
        } catch (NumberFormatException e)
        {
            team = new Team(label);
        }

        // A row is kept only if its number is positive or its label is not empty; a skipped row
        // leaves no entry.
        if(team.number>0 || !TextUtils.isEmpty(label))
            out.put(pos, team);
    }

    public static ArrayList parseFile(Source source) throws CourseParseException
    {
        if (!CharsetDetector.hasUtf8Bom(source))
            throw new CourseParseException("not a utf-8 encoded file");

        HashMap out = new HashMap<Integer, Team>();
        InputStream in = null;
        InputStreamReader rs;
        try
        {
            in = source.openStream();
            // Skips the three BOM bytes checked above, so the reader starts at the first
            // character.
            in.skip(3);
            rs = new InputStreamReader(in, "UTF-8");
            int lineNum = 0;
            while (true)
            {
                String[] fields = readFields(rs, '\t');
                if (fields == null)
                    break;
                lineNum++;
                if (lineNum == 1)
                {
                    // The header needs at least three fields.
                    if (fields.length <= 2 || !"h000000".equals(fields[0]))
                        throw new CourseParseException(String.format("SmartTerminal: wrong file header '%s'", fields[0]));
                    if (!"v5.01".equals(fields[1]))
                        throw new CourseParseException(String.format("SmartTerminal: unsupported format version: '%s'", fields[1]));
                    continue;
                }
                // Every later line, blank ones included, needs a first field of at least seven
                // characters, or parsing stops with an exception.
                if (fields.length < 1 || fields[0].length() < 7)
                    throw new CourseParseException("SmartTerminal: wrong header", fields.length < 1 ? "" : fields[0], lineNum);
                if (fields[0].charAt(0) == 'c')
                    parseUserLine(out,fields, lineNum);
            }
            in.close();
        } catch (CourseParseException e)
        {
            try
            {
                in.close();
            } catch (IOException e1)
            {
            }
            throw e;
        } catch (IOException e)
        {
            if (in != null)
                try
                {
                    in.close();
                } catch (IOException e1)
                {
                }
            Logger.error(e,"parse sfrst");
            return null;
        }
        return new ArrayList(out.values());
    }

    // Reads one line of separated fields; a line starting with 'c' may have its first field quoted.
    // Returns null at the end of input.
    private static String[] readFields(InputStreamReader rs, char separator) throws IOException
    {
        ArrayList list = new ArrayList();
        ParseState parseState = ParseState.Text;
        StringBuilder stringBuilder = new StringBuilder(50);
        char ch;
        boolean newLine = true;
        boolean cType = false;
        while (true)
        {
            int code = rs.read();
            if (code == -1)
                break;

            ch = (char) code;
            // cType is decided by the line's first character. Since that character is 'c' itself,
            // a quote can only open a later field, and only as that field's first character.
            if (newLine && list.size() == 0)
                cType = 'c' == ch;
            switch (parseState)
            {
                case Text:
                    if (ch == separator || ch == '\n')
                    {
                        list.add(stringBuilder.toString());
                        stringBuilder.setLength(0);
                        if (ch == '\n')
                            return (String[]) list.toArray(new String[]{});
                        newLine = true;
                    } else
                    {
                        if (ch == '\r')
                            parseState = ParseState.CR;
                        else if (newLine && cType && ch == '"')
                        {
                            stringBuilder.setLength(0);
                            parseState = ParseState.QText;
                        } else
                            stringBuilder.append(ch);
                        newLine = false;
                    }
                    break;
                case QText:
                    if (ch == '"')
                        parseState = ParseState.Quote;
                    else
                        stringBuilder.append(ch);
                    break;
                // A doubled quote inside quotes yields one literal quote, so "A ""B""" reads as A
                // "B". Other characters after a closing quote, up to the separator or line end,
                // are dropped.
                case Quote:
                    if (ch == '"')
                    {
                        stringBuilder.append(ch);
                        parseState = ParseState.QText;
                    } else if (ch == separator || ch == '\n')
                    {
                        list.add(stringBuilder.toString());
                        stringBuilder.setLength(0);
                        if (ch == '\n')
                            return (String[]) list.toArray(new String[]{});
                        parseState = ParseState.Text;
                        newLine = true;
                    } else if (ch == '\r')
                        parseState = ParseState.CR;
                    break;
                // After \r, characters other than \n are ignored. So \r\n ends the line, while a
                // stray \r swallows the rest of the line, separators included.
                case CR:
                    if (ch == '\n')
                    {
                        list.add(stringBuilder.toString());
                        stringBuilder.setLength(0);
                        parseState = ParseState.Text;
                        return (String[]) list.toArray(new String[]{});
                    }
                    break;
            }
        }
        // At end of input, a final non-empty field is kept. Null is returned only when no field
        // was read, and that ends parseFile's loop.
        if (stringBuilder.length() > 0)
        {
            list.add(stringBuilder.toString());
        }
        return list.size() > 0 ? (String[]) list.toArray(new String[]{}) : null;
    }
}
