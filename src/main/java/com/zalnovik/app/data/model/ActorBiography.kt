/*
 * Splits free actor biography text into a narrative plus award, project and fact lists.
 * parseActorBiography finds section headings, cuts the text between headings into entries with
 * biographyEntries and files each section by its heading. Text before the first heading, and any
 * section left with no entries, stays narrative. That narrative then goes through
 * extractActorNarrative, which uses actorSentences and narrativeProjects to pull more items out of
 * English prose by keyword rules. actorBiographyParagraphs stands apart and only turns line breaks
 * into paragraph breaks.
 */
package com.zalnovik.app.data.model


/**
 * Data class for actor biography
 */
data class ActorBiography(
    val biography: String,
    val awards: List<String>,
    val projects: List<String>,
    val facts: List<String>
)

/**
 * Null or empty input gives an empty biography and empty lists. In each merged list, section
 * entries come before prose-derived ones, and distinct keeps the first of any repeat.
 */
internal fun parseActorBiography(source: String?): ActorBiography {
    val text = source.orEmpty()
    /**
     * A heading matches after one or more listed emoji (group 1), or bare (group 2) when a colon,
     * a line end or whitespace plus a bracket, bullet or dash follows, so the same words inside a
     * sentence are not taken as headings.
     */
    val markerPattern = Regex(
        "(?:(?:(?:🏆|🎬|⭐|🌟|💡)\\uFE0F?\\s*)+" +
            "(Главные награды|Главные проекты|Интересные факты|Интересный факт|" +
            "Notable Awards|Major Awards|Awards|Notable Works|Filmography|Major Projects|" +
            "Interesting Facts|Trivia|Fun Facts)\\s*[:：]?|" +
            "(Главные награды|Главные проекты|Интересные факты|Интересный факт|" +
            "Notable Awards|Major Awards|Awards|Notable Works|Filmography|Major Projects|" +
            "Interesting Facts|Trivia|Fun Facts)(?=\\s*[:：]|" +
            "\\s*(?:\\r?\\n|$)|" +
            "\\s+[\\[•—–-])\\s*[:：]?)",
        RegexOption.IGNORE_CASE
    )
    val markers = markerPattern.findAll(text).toList()
    if (markers.isEmpty()) return extractActorNarrative(text)

    val biography = StringBuilder(text.substring(0, markers.first().range.first))
    val awards = mutableListOf<String>()
    val projects = mutableListOf<String>()
    val facts = mutableListOf<String>()

    markers.forEachIndexed { index, match ->
        val next = markers.getOrNull(index + 1)?.range?.first ?: text.length
        // A section runs from just after its heading, including a consumed colon, to the next
        // heading or the end of text.
        val section = text.substring(match.range.last + 1, next)
        // Only one alternative takes part in a match, so exactly one group is non-blank.
        val rawTitle = match.groupValues.drop(1).first { it.isNotBlank() }
        val title = rawTitle.lowercase()
        val sectionText = cleanActorSectionBoundary(section)
        // Fact and trivia sections never split on commas; the test runs on the whole matched
        // heading text.
        val entries = biographyEntries(
            sectionText,
            splitComma = !Regex("факт|facts|trivia", RegexOption.IGNORE_CASE).containsMatchIn(match.value)
        ).filter { entry ->
            // Russian sections keep every entry; other sections drop placeholders such as a dash
            // or "n/a" that only mark the section as empty.
            if (title.any { it in 'а'..'я' }) return@filter true
            !entry.matches(
                Regex("(?i)(?:none|unknown|n/a|not available|no information|tbd|[-—?]+)[.!]?")
            )
        }
        // A section with no usable entries, such as only "n/a" under an English heading, goes back
        // into the narrative, heading included.
        if (entries.isEmpty()) {
            biography.append(text, match.range.first, next)
            return@forEachIndexed
        }
        // Any heading not named for awards or projects, such as Trivia or either interesting-fact
        // form, lands in facts.
        when (title) {
            "главные награды", "awards", "major awards", "notable awards" -> awards += entries
            "главные проекты", "filmography", "major projects", "notable works" -> projects += entries
            else -> facts += entries
        }
    }

    /**
     * The remaining narrative is scanned again for awards, projects and facts written as prose;
     * its text is kept unchanged.
     */
    val legacyNarrative = extractActorNarrative(biography.toString())
    return ActorBiography(
        biography = legacyNarrative.biography,
        awards = (awards + legacyNarrative.awards).distinct(),
        projects = (projects + legacyNarrative.projects).distinct(),
        facts = (facts + legacyNarrative.facts).distinct()
    )
}

private fun extractActorNarrative(text: String): ActorBiography {
    val awards = mutableListOf<String>()
    val projects = mutableListOf<String>()
    val facts = mutableListOf<String>()
    val awardNoun = Regex(
        "\\b(?:awards?|Oscars?|BAFTA|Golden Globes?|Emmy|Emmys|Best Actress|" +
            "Best Actor|Actress of the Year|Actor of the Year)\\b",
        RegexOption.IGNORE_CASE
    )
    val awardAction = Regex(
        "\\b(?:won|winning|wins|awarded|received|nominated|nomination|nominations|took home)\\b",
        RegexOption.IGNORE_CASE
    )
    val workReceivedAward = Regex(
        "\\b(?:film|movie|series|project)\\s+(?:won|received|was awarded|was nominated)\\b",
        RegexOption.IGNORE_CASE
    )
    val actorReference = Regex("\\b(?:he|she|his|her)\\b", RegexOption.IGNORE_CASE)
    val workSignal = Regex(
        "\\b(?:known for|starred in|starring in|appeared in|role in|roles in|lead in|broke into acting|for her role|for his role)\\b",
        RegexOption.IGNORE_CASE
    )
    val linguisticSignal = Regex("\\b(?:speaks|is fluent in)\\b", RegexOption.IGNORE_CASE)
    val uncertainty = Regex(
        "\\b(?:rumou?r|reportedly|allegedly|possibly|might|may have|not|never)\\b",
        RegexOption.IGNORE_CASE
    )

    // Each sentence is judged alone; one with a hedging or negating word such as "reportedly" or
    // "not" adds nothing.
    actorSentences(text).map { it.trim() }.filter { it.isNotEmpty() }.forEach { sentence ->
        if (uncertainty.containsMatchIn(sentence)) return@forEach

        // An award needs both an award noun and an award verb, and must not be a work winning:
        // "She won an Oscar." counts, "The film won an Oscar." does not.
        val achievedAward = awardNoun.containsMatchIn(sentence) &&
            awardAction.containsMatchIn(sentence) &&
            !workReceivedAward.containsMatchIn(sentence)
        if (achievedAward) awards += sentence

        if (workSignal.containsMatchIn(sentence) || achievedAward ||
            Regex("\\bdebut\\b", RegexOption.IGNORE_CASE).containsMatchIn(sentence)) {
            projects += narrativeProjects(sentence)
        }
        // A complete sentence about the actor such as "She speaks French." counts as a fact;
        // award sentences do not.
        if (!achievedAward && linguisticSignal.containsMatchIn(sentence) &&
            actorReference.containsMatchIn(sentence) &&
            sentence.lastOrNull() in listOf('.', '!', '?')) {
            facts += sentence
        }
    }

    return ActorBiography(
        biography = text,
        awards = awards.distinct(),
        projects = projects.distinct(),
        facts = facts.distinct()
    )
}

/**
 * Splits text into trimmed, non-empty sentences at ., ! or ? followed by whitespace or the end,
 * and at line breaks, only outside quotes and brackets. For example "Dr. Smith won 2.5 awards. She
 * acts." gives "Dr. Smith won 2.5 awards." and "She acts.", since the dot after Dr is protected
 * and 2.5 is a decimal.
 */
internal fun actorSentences(text: String): List<String> {
    // Dots of titles, abbreviations and initials never end a sentence.
    val protectedDots = BooleanArray(text.length)
    Regex(
        "\\b(?:(?:Mr|Mrs|Ms|Dr|Prof|St|Jr|Sr|Rev|Capt|Gen|Lt|Col|Sgt|Hon|Pres|Gov|Sen|Rep|vs|etc|e\\.g|i\\.e)\\.|(?:[\\p{L}]\\.)+)",
        RegexOption.IGNORE_CASE
    ).findAll(text).forEach { match ->
        for (index in match.range) if (text[index] == '.') protectedDots[index] = true
    }

    val sentences = mutableListOf<String>()
    var start = 0
    // Each stack holds the closing characters still expected; a straight double quote closes when
    // it is on top and opens otherwise.
    val quotePairs = ArrayDeque<Char>()
    val bracketPairs = ArrayDeque<Char>()
    text.forEachIndexed { index, character ->
        when (character) {
            '«' -> quotePairs.addLast('»')
            '“' -> quotePairs.addLast('”')
            '"' -> if (quotePairs.lastOrNull() == character) quotePairs.removeLast() else quotePairs.addLast(character)
            else -> when {
                quotePairs.lastOrNull() == character -> quotePairs.removeLast()
                // Brackets count only outside quotes, and a closing bracket that does not match
                // the top is simply not popped.
                quotePairs.isEmpty() && character in "([" -> bracketPairs.addLast(if (character == '(') ')' else ']')
                quotePairs.isEmpty() && bracketPairs.lastOrNull() == character -> bracketPairs.removeLast()
            }
        }
        val decimalDot = character == '.' &&
            text.getOrNull(index - 1)?.isDigit() == true &&
            text.getOrNull(index + 1)?.isDigit() == true
        val terminal = character in ".!?" &&
            !protectedDots[index] &&
            !decimalDot &&
            (index == text.lastIndex || text[index + 1].isWhitespace())
        // A line break ends a sentence even without final punctuation.
        val lineBreak = character == '\n'
        // An unclosed quote or bracket blocks every later split, so the rest of the text ends up
        // as one sentence from the tail step.
        if ((terminal || lineBreak) &&
            quotePairs.isEmpty() &&
            bracketPairs.isEmpty()) {
            val sentence = text.substring(start, index + 1).trim()
            if (sentence.isNotEmpty()) sentences += sentence
            start = index + 1
        }
    }
    // Text after the last split, such as a final sentence without punctuation, becomes its own
    // sentence.
    text.substring(start).trim().takeIf(String::isNotEmpty)?.let(sentences::add)
    return sentences
}

/**
 * Collects titles from one sentence: quoted titles with their quote marks and an optional year,
 * unquoted title-case titles with a year after a role word, list punctuation or "and", and a title
 * after "debut … in". For example, She starred in Little Women (2019) and "Lady Bird". gives "Lady
 * Bird" in quotes, then Little Women (2019).
 */
private fun narrativeProjects(sentence: String): List<String> {
    val projects = mutableListOf<String>()
    Regex("[\"“«]([^\"”»\\r\\n]+)[\"”»](?:\\s*\\((?:18|19|20)\\d{2}\\))?")
        .findAll(sentence).forEach { projects += it.value }
    // Unquoted titles are only taken after role or list words and when followed by a year, so
    // ordinary comma-separated text is not mistaken for a project.
    val englishTitle = "(?:[\\p{Lu}\\p{N}][\\p{L}\\p{N}'’.-]*[!?]?)" +
        "(?:\\s+(?:(?:of|the|and|a|in|to|for|as|at|on)\\s+)*" +
        "(?:[\\p{Lu}\\p{N}][\\p{L}\\p{N}'’.-]*[!?]?))*" +
        "(?::\\s+(?:[\\p{Lu}\\p{N}][\\p{L}\\p{N}'’.-]*[!?]?)" +
        "(?:\\s+(?:(?:of|the|and|a|in|to|for|as|at|on)\\s+)*" +
        "(?:[\\p{Lu}\\p{N}][\\p{L}\\p{N}'’.-]*[!?]?))*)?"
    val separator = "(?:\\b(?:known for|starred in|starring in|appeared in|role in|roles in|lead in|in)" +
        "(?:\\s+(?:the\\s+)?(?:films?|movies?|television series|series|dramas?))?|[,;]|\\bas well as the television series|\\band)"
    val titlePattern = Regex("$separator\\s+($englishTitle\\s*\\((?:18|19|20)\\d{2}" +
        "(?:[–-](?:18|19|20)\\d{2})?\\))")
    titlePattern.findAll(sentence).forEach { match -> projects += match.groupValues[1] }

    // Handles sentences like "debut in XYZ and …". The title must start with a capital letter so
    // words such as "television" are not mistaken for the project name.
    val debut = Regex(
        "\\bdebut\\b.*?\\bin\\s+((?=[\\p{Lu}])$englishTitle)(?=\\s+(?:and|but)\\s+|[.!?]?$)",
        RegexOption.DOT_MATCHES_ALL
    ).find(sentence)
    // Title words may contain dots and end in ! or ?, so the sentence's final punctuation can fall
    // into the capture; it is trimmed here.
    debut?.groupValues?.get(1)?.trimEnd('.', '!', '?')?.let(projects::add)

    return projects.distinct()
}

/**
 * Removes leading whitespace, ASCII or full-width colons, heading emoji and variation selectors,
 * then trims both ends.
 */
internal fun cleanActorSectionBoundary(text: String): String = text
    .replace(Regex("^(?:\\s|[:：]|🏆|🎬|⭐|🌟|💡|\\uFE0F)+"), "")
    .trim()

/**
 * Splits a section body into entries, with quotes and brackets shielding any separators inside
 * them. For example "Oscar (2001), BAFTA (2003)" splits at the comma, since both sides carry a
 * four-digit year, and "[Oscar] [BAFTA]" splits at the space, giving Oscar and BAFTA once
 * unwrapped.
 */
internal fun biographyEntries(text: String, splitComma: Boolean = true): List<String> {
    val entries = mutableListOf<String>()
    val current = StringBuilder()
    val quotePairs = ArrayDeque<Char>()
    val bracketPairs = ArrayDeque<Char>()
    // Set by a closing bracket outside quotes that does not match the open one; the whole text
    // then comes back as one raw entry.
    var malformed = false

    fun flush() {
        val value = current.toString()
            .let(::cleanActorSectionBoundary)
            // Strips a leading list marker; a dash or a number only counts when whitespace follows.
            .replace(Regex("^(?:[-–—]\\s+|\\d+[.)]\\s+)"), "")
        if (value.isNotBlank()) entries += value
        current.clear()
    }

    text.forEachIndexed { index, character ->
        val topLevel = quotePairs.isEmpty() && bracketPairs.isEmpty()
        val currentlyTrimmed = current.toString().trimEnd()
        val upcomingTrimmed = text.substring(index + 1).trimStart()
        // current holds everything since the last split; the text ahead must reach a parenthesized
        // four-digit year before any semicolon or line break.
        val commaSplitsFact = character == ',' &&
            splitComma &&
            Regex("\\(\\d{4}\\)").containsMatchIn(current) &&
            Regex("^[^;\\n]*?\\(\\d{4}\\)").containsMatchIn(upcomingTrimmed)
        val whitespaceBeforeBracket = character.isWhitespace() &&
            currentlyTrimmed.endsWith("]") &&
            upcomingTrimmed.startsWith("[")
        when {
            // At top level, line breaks, bullets and semicolons end an entry. A comma only does so
            // between two year-tagged items, and whitespace only between two bracketed items.
            topLevel && (character == '\n' ||
                    character == '\r' ||
                    character in "•●▪;" ||
                    commaSplitsFact ||
                    whitespaceBeforeBracket) -> flush()
            else -> {
                // Separators that split are dropped; all other characters, quotes and brackets
                // included, stay in the entry.
                current.append(character)
                when (character) {
                    '«' -> quotePairs.addLast('»')
                    '“' -> quotePairs.addLast('”')
                    '"' -> if (quotePairs.lastOrNull() == character) quotePairs.removeLast() else quotePairs.addLast(character)
                    else -> when {
                        quotePairs.lastOrNull() == character -> quotePairs.removeLast()
                        quotePairs.isEmpty() && character in "([" -> {
                            bracketPairs.addLast(if (character == '(') ')' else ']')
                        }
                        quotePairs.isEmpty() && character in ")]" -> {
                            if (bracketPairs.lastOrNull() == character) bracketPairs.removeLast()
                            else malformed = true
                        }
                    }
                }
            }
        }
    }
    // With unbalanced delimiters the whole text stays a single entry, unless it is blank.
    if (malformed || quotePairs.isNotEmpty() || bracketPairs.isNotEmpty()) return listOf(text).filter(String::isNotBlank)
    flush()
    return entries.map { entry ->
        // Unwrap an entry enclosed in a single pair of square brackets.
        if (entry.startsWith("[") && entry.endsWith("]") && entry.count { it == '[' } == 1) {
            entry.substring(1, entry.length - 1).trim()
        } else entry
    }
}

/**
 * For example "a\nb\n\n\nc" becomes "a\n\nb\n\nc".
 */
internal fun actorBiographyParagraphs(text: String): String = text
    .replace("\r\n", "\n")
    // Runs of blank lines collapse into one paragraph break, and a single line break becomes a
    // paragraph break as well.
    .replace(Regex("\\n(?:[ \t]*\\n)+"), "\n\n")
    .replace(Regex("(?<!\\n)\\n(?!\\n)"), "\n\n")
