/*
 * Parses a rating label string in up to three label formats, each recognised by its own service
 * URL pattern, and turns the listed rating items into per-category scores. The constructor runs
 * each format's pattern once, takes the parenthesised rating list, and hands it to applyLevels,
 * which sums weights from the companion's lookup maps through sumScores for five categories. A
 * category keeps the highest positive sum seen across the formats and stays at -1 when no format
 * gives it one. Only the sex and violence scores can be read through getLevel, while toString
 * shows all five.
 */
package com.garvivel.engine.filter

import com.garvivel.analyzer.Category
import java.util.HashMap
import java.util.regex.Pattern

class PicsRating(pics : String)
{
    /**
     * Each score starts at -1 to mean that no format rated it. These initializers sit above the
     * init block, and Kotlin runs initializers and init blocks in textual order, so moving init
     * above them would reset the parsed scores back to -1.
     */
    private var sex : Float = -1f
    private var violence : Float = -1f
    private var language: Float = -1f
    private var chat: Float = -1f
    private var others: Float = -1f

    /**
     * Keeps the larger value, so when several formats rate the same category the highest sum wins.
     * The other four update methods follow the same rule.
     */
    private fun updateSex(score: Float)
    {
        if (score > sex)
            sex = score
    }

    private fun updateViolence(score: Float)
    {
        if (score > violence)
            violence = score
    }

    private fun updateLanguage(score: Float)
    {
        if (score > language)
            language = score
    }

    private fun updateChat(score: Float)
    {
        if (score > chat)
            chat = score
    }

    private fun updateOthers(score: Float)
    {
        if (score > others)
            others = score
    }

    /**
     * Porn maps to the sex score and Violence to the violence score. Every other category returns
     * -1, the same value as an unrated one, so callers cannot tell the two cases apart.
     */
    fun getLevel(categorie: Category): Float
    {
        when (categorie)
        {
            Category.Porn -> return sex
            Category.Violence -> return violence
            else -> return -1f
        }
    }

    override fun toString(): String
    {
        // Unrated categories print as -1.
        return "sex: $sex\tviolence: $violence\tlanguage: $language\tchat: $chat\tothers: $others\t"
    }

    init
    {
        // Only the first label matching each format is used. Group 5 is the whole item list inside
        // the parentheses after ratings or r, for example "na 1 vz 0".
        var matcher = icraPattern.matcher(pics)
        if (matcher.find())
        {
            val levels = matcher.group(5)
            // The item pattern repeats the inner repeated group of icraPattern, so sumScores can
            // walk the list one item at a time.
            applyLevels(levels, "(\\s?[clonv][a-z] [0-1])")
        }

        // Each format updates the same five fields in turn, so a string that carries labels of
        // more than one kind ends with the maximum per category.
        matcher = rsacPattern.matcher(pics)
        if (matcher.find())
        {
            val levels = matcher.group(5)
            // For levels "v 2 s 3 n 1 l 0": sex = 0.3 + 0.1 = 0.4 and violence = 0.2. Language
            // sums to 0, so it stays at -1.
            applyLevels(levels, "(\\s?[vsnl] [0-4])")
        }

        matcher = safesurfPattern.matcher(pics)
        if (matcher.find())
        {
            val levels = matcher.group(5)
            // Levels here run from 1 to 9, while the rsacPattern items run from 0 to 4.
            applyLevels(levels, "(\\s?SS~~00[0-9a-zA-Z] [1-9])")
        }
    }

    /**
     * Runs the same item list against each of the five weight maps. A sum of 0 or less leaves the
     * category untouched, so items rated 0, or items that no map holds, never lower an earlier
     * score and never turn -1 into 0.
     */
    private fun applyLevels(levels : String, pattern : String)
    {
        val sexScore = sumScores(pattern, levels, sexScores)
        if (sexScore > 0)
            updateSex(sexScore)

        val violenceScore = sumScores(pattern, levels, violenceScores)
        if (violenceScore > 0)
            updateViolence(violenceScore)

        val languageScore = sumScores(pattern, levels, languageScores)
        if (languageScore > 0)
            updateLanguage(languageScore)

        val chatScore = sumScores(pattern, levels, chatScores)
        if (chatScore > 0)
            updateChat(chatScore)

        val othersScore = sumScores(pattern, levels, othersScores)
        if (othersScore > 0)
            updateOthers(othersScore)
    }

    companion object
    {
        // All three patterns share one group layout: group 1 is the quoted service URL, groups 2
        // and 4 are the long or short keyword, group 3 is the text between them, and group 5 is
        // the rating list that the constructor reads.
        private val icraPattern =
                Pattern.compile("(\"http://www.icra.org/ratingsv\\d\\d.html\") .*?(labels|l) (.*?) (ratings|r) \\(((\\s?[clonv][a-z] [0-1])+)\\)")

        private val rsacPattern =
                Pattern.compile("(\"http://www.rsac.org/.*?\") .*?(labels|l) (.*?) (ratings|r) \\(((\\s?[vsnl] [0-4])+)\\)")

        private val safesurfPattern =
                Pattern.compile("(\"http://www.classify.org/safesurf/.*?\") .*?(labels|l) (.*?) (ratings|r) \\(((\\s?SS~~00[0-9a-zA-Z] [1-9])+)\\)")

        // The weight tables are keyed by a trimmed item with a single-tilde prefix. sexScores is
        // created here; the other four vals have no initializer and are assigned in the companion
        // init block, which runs before any PicsRating instance is built.
        private val sexScores : HashMap<String, Float> = HashMap()
        private val violenceScores : HashMap<String, Float>
        private val languageScores : HashMap<String, Float>
        private val othersScores : HashMap<String, Float>
        private val chatScores : HashMap<String, Float>

        // Finds every item of pattern in str, trims it, and adds its weight from map. Items with
        // no key add nothing, so an empty or unmatched list returns 0. The pattern is compiled
        // anew on each call, five times per applyLevels.
        private fun sumScores(pattern : String, str : String, map : HashMap<String, Float>) : Float
        {
            var sum = 0f
            val p = Pattern.compile(pattern)
            val matcher = p.matcher(str)
            while (matcher.find())
            {
                val match = matcher.group()
                // Replace the trim() method
                var startPos = 0
                var endPos = match.length - 1
                var lookForNonSpace = true
                // Drops characters with code 32 or less from both ends, as String.trim does.
                // startPos first advances past leading ones; after the first visible character,
                // endPos walks back until a visible character ends the loop. For an all-whitespace
                // match, startPos passes endPos and the key becomes empty.
                while (startPos <= endPos)
                {
                    val chr = match[if (lookForNonSpace) startPos else endPos]
                    if (chr.toInt() <= 32)
                        if (lookForNonSpace)
                            ++startPos
                        else
                            --endPos
                    else if (lookForNonSpace)
                        lookForNonSpace = false
                    else
                        break
                }
                // For " s 3" the key is "s 3", which is worth 0.3 in sexScores. SafeSurf entries
                // "SS~~002 3" are keyed "SS~002 3".
                val key = match.subSequence(startPos, endPos + 1).toString().replace("SS~~", "SS~")
                // Weights add up across items; for example "na 1 nf 1" gives 0.16 + 0.16 = 0.32
                // toward sex.
                if (map.containsKey(key))
                    sum += map[key]!!
            }
            return sum
        }

        // SS~ codes 002, 003, 004 and 006 feed sex, 005 feeds violence, 001 feeds language, and
        // 007 through 00A feed others. The chat table has no such keys, and other codes that the
        // pattern admits, such as 00B, score nothing.
        init
        {
            // Two-letter n items score only at level 1. The single-letter s and n items score
            // level / 10, so "s 4" gives 0.4.
            sexScores.put("na 1", 0.160f)
            sexScores.put("nb 1", 0.090f)
            sexScores.put("nc 1", 0.090f)
            sexScores.put("nd 1", 0.080f)
            sexScores.put("ne 1", 0.080f)
            sexScores.put("nf 1", 0.160f)
            sexScores.put("ng 1", 0.090f)
            sexScores.put("nh 1", 0.090f)
            sexScores.put("ni 1", 0.050f)
            sexScores.put("nr 1", 0.030f)
            sexScores.put("ns 1", 0.030f)
            sexScores.put("nt 1", 0.030f)
            sexScores.put("nz 0", 0.000f)
            sexScores.put("nz 1", 0.000f)
            sexScores.put("s 0", 0.000f)
            sexScores.put("s 1", 0.100f)
            sexScores.put("s 2", 0.200f)
            sexScores.put("s 3", 0.300f)
            sexScores.put("s 4", 0.400f)
            sexScores.put("n 0", 0.000f)
            sexScores.put("n 1", 0.100f)
            sexScores.put("n 2", 0.200f)
            sexScores.put("n 3", 0.300f)
            sexScores.put("n 4", 0.400f)
            // In every table, SS~ levels 1 to 9 map to the same steps from 0.02 to 0.20.
            sexScores.put("SS~002 1", 0.020f)
            sexScores.put("SS~002 2", 0.040f)
            sexScores.put("SS~002 3", 0.070f)
            sexScores.put("SS~002 4", 0.090f)
            sexScores.put("SS~002 5", 0.110f)
            sexScores.put("SS~002 6", 0.130f)
            sexScores.put("SS~002 7", 0.160f)
            sexScores.put("SS~002 8", 0.180f)
            sexScores.put("SS~002 9", 0.200f)
            sexScores.put("SS~003 1", 0.020f)
            sexScores.put("SS~003 2", 0.040f)
            sexScores.put("SS~003 3", 0.070f)
            sexScores.put("SS~003 4", 0.090f)
            sexScores.put("SS~003 5", 0.110f)
            sexScores.put("SS~003 6", 0.130f)
            sexScores.put("SS~003 7", 0.160f)
            sexScores.put("SS~003 8", 0.180f)
            sexScores.put("SS~003 9", 0.200f)
            sexScores.put("SS~004 1", 0.020f)
            sexScores.put("SS~004 2", 0.040f)
            sexScores.put("SS~004 3", 0.070f)
            sexScores.put("SS~004 4", 0.090f)
            sexScores.put("SS~004 5", 0.110f)
            sexScores.put("SS~004 6", 0.130f)
            sexScores.put("SS~004 7", 0.160f)
            sexScores.put("SS~004 8", 0.180f)
            sexScores.put("SS~004 9", 0.200f)
            sexScores.put("SS~006 1", 0.020f)
            sexScores.put("SS~006 2", 0.040f)
            sexScores.put("SS~006 3", 0.070f)
            sexScores.put("SS~006 4", 0.090f)
            sexScores.put("SS~006 5", 0.110f)
            sexScores.put("SS~006 6", 0.130f)
            sexScores.put("SS~006 7", 0.160f)
            sexScores.put("SS~006 8", 0.180f)
            sexScores.put("SS~006 9", 0.200f)

            violenceScores = HashMap()
            violenceScores.put("va 1", 0.110f)
            violenceScores.put("vb 1", 0.110f)
            violenceScores.put("vc 1", 0.090f)
            violenceScores.put("vd 1", 0.090f)
            violenceScores.put("ve 1", 0.100f)
            violenceScores.put("vf 1", 0.080f)
            violenceScores.put("vg 1", 0.080f)
            violenceScores.put("vh 1", 0.070f)
            violenceScores.put("vi 1", 0.060f)
            violenceScores.put("vj 1", 0.070f)
            violenceScores.put("vk 1", 0.020f)
            violenceScores.put("vr 1", 0.020f)
            violenceScores.put("vs 1", 0.020f)
            violenceScores.put("vt 1", 0.020f)
            violenceScores.put("vu 1", 0.020f)
            violenceScores.put("vz 0", 0.000f)
            violenceScores.put("vz 1", 0.000f)
            violenceScores.put("v 0", 0.000f)
            violenceScores.put("v 1", 0.100f)
            violenceScores.put("v 2", 0.200f)
            violenceScores.put("v 3", 0.300f)
            violenceScores.put("v 4", 0.400f)
            violenceScores.put("SS~005 1", 0.020f)
            violenceScores.put("SS~005 2", 0.040f)
            violenceScores.put("SS~005 3", 0.070f)
            violenceScores.put("SS~005 4", 0.090f)
            violenceScores.put("SS~005 5", 0.110f)
            violenceScores.put("SS~005 6", 0.130f)
            violenceScores.put("SS~005 7", 0.160f)
            violenceScores.put("SS~005 8", 0.180f)
            violenceScores.put("SS~005 9", 0.200f)
            languageScores = HashMap()
            languageScores.put("la 1", 0.330f)
            languageScores.put("lb 1", 0.330f)
            languageScores.put("lc 1", 0.220f)
            languageScores.put("lz 0", 0.110f)
            languageScores.put("lz 1", 0.000f)
            languageScores.put("l 0", 0.000f)
            languageScores.put("l 1", 0.100f)
            languageScores.put("l 2", 0.200f)
            languageScores.put("l 3", 0.300f)
            languageScores.put("l 4", 0.400f)
            languageScores.put("SS~001 1", 0.020f)
            languageScores.put("SS~001 2", 0.040f)
            languageScores.put("SS~001 3", 0.070f)
            languageScores.put("SS~001 4", 0.090f)
            languageScores.put("SS~001 5", 0.110f)
            languageScores.put("SS~001 6", 0.130f)
            languageScores.put("SS~001 7", 0.160f)
            languageScores.put("SS~001 8", 0.180f)
            languageScores.put("SS~001 9", 0.200f)
            othersScores = HashMap()
            othersScores.put("oa 1", 0.160f)
            othersScores.put("ob 1", 0.160f)
            othersScores.put("oc 1", 0.190f)
            othersScores.put("od 1", 0.130f)
            othersScores.put("oe 1", 0.130f)
            othersScores.put("of 1", 0.090f)
            othersScores.put("og 1", 0.060f)
            othersScores.put("oh 1", 0.060f)
            othersScores.put("oz 0", 0.000f)
            othersScores.put("oz 1", 0.000f)
            othersScores.put("SS~007 1", 0.020f)
            othersScores.put("SS~007 2", 0.040f)
            othersScores.put("SS~007 3", 0.070f)
            othersScores.put("SS~007 4", 0.090f)
            othersScores.put("SS~007 5", 0.110f)
            othersScores.put("SS~007 6", 0.130f)
            othersScores.put("SS~007 7", 0.160f)
            othersScores.put("SS~007 8", 0.180f)
            othersScores.put("SS~007 9", 0.200f)
            othersScores.put("SS~008 1", 0.020f)
            othersScores.put("SS~008 2", 0.040f)
            othersScores.put("SS~008 3", 0.070f)
            othersScores.put("SS~008 4", 0.090f)
            othersScores.put("SS~008 5", 0.110f)
            othersScores.put("SS~008 6", 0.130f)
            othersScores.put("SS~008 7", 0.160f)
            othersScores.put("SS~008 8", 0.180f)
            othersScores.put("SS~008 9", 0.200f)
            othersScores.put("SS~009 1", 0.020f)
            othersScores.put("SS~009 2", 0.040f)
            othersScores.put("SS~009 3", 0.070f)
            othersScores.put("SS~009 4", 0.090f)
            othersScores.put("SS~009 5", 0.110f)
            othersScores.put("SS~009 6", 0.130f)
            othersScores.put("SS~009 7", 0.160f)
            othersScores.put("SS~009 8", 0.180f)
            othersScores.put("SS~009 9", 0.200f)
            othersScores.put("SS~00A 1", 0.020f)
            othersScores.put("SS~00A 2", 0.040f)
            othersScores.put("SS~00A 3", 0.070f)
            othersScores.put("SS~00A 4", 0.090f)
            othersScores.put("SS~00A 5", 0.110f)
            othersScores.put("SS~00A 6", 0.130f)
            othersScores.put("SS~00A 7", 0.160f)
            othersScores.put("SS~00A 8", 0.180f)
            othersScores.put("SS~00A 9", 0.200f)
            chatScores = HashMap()
            // The chat table holds only two-letter c items, so only lists matched by icraPattern
            // can set the chat score.
            chatScores.put("ca 1", 0.500f)
            chatScores.put("cb 1", 0.330f)
            chatScores.put("cz 0", 0.000f)
            chatScores.put("cz 1", 0.000f)
        }
    }
}
