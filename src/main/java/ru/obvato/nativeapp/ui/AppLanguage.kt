/*
 * Provides the English copy for an app whose interface strings are written in Russian. The Russian
 * text itself is the lookup key. `uiText` reads the active language from `LocalMyMaxLanguage` and,
 * only for English, resolves the text in a fixed order. First it tries an exact match in the
 * private `englishCopy` table. Then it tries prefix and suffix patterns that carry a dynamic tail,
 * such as a count, time or phone number. Then it tries a generic "base (suffix)" rule. If nothing
 * matches, the original Russian string is returned unchanged. Because the function reads a
 * composition local, it can only be called from composable code, and callers re-run when the
 * provided language changes.
 */
package ru.obvato.nativeapp.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import ru.obvato.nativeapp.protocol.MyMaxLanguage

/**
 * Russian is the default when no provider sets a value higher in the tree, so outside a provider
 * `uiText` always returns its input untouched. `compositionLocalOf` tracks reads, so changing the
 * provided language recomposes only the composables that actually call `uiText`.
 */
val LocalMyMaxLanguage = compositionLocalOf { MyMaxLanguage.RUSSIAN }

@Composable
fun uiText(russian: String): String {
    // Any language value other than ENGLISH short-circuits here, so every other language shows the
    // Russian source text with no lookup cost.
    if (LocalMyMaxLanguage.current != MyMaxLanguage.ENGLISH) return russian
    // The exact table match is tried before any pattern, so a fixed entry always wins over a rule
    // below. `let` is inline, so `return it` leaves `uiText` directly rather than just the lambda.
    englishCopy[russian]?.let { return it }
    // Handled before the generic parenthesis rule further down because the bare base text "Архив
    // удалённых" has no table entry; that rule would keep it in Russian. Example: "Архив удалённых
    // (12)" takes the text after the first '(' to get "12)", drops the ')' and yields "Deleted
    // messages (12)".
    if (russian.startsWith("Архив удалённых (")) {
        // `substringAfter('(')` splits on the first opening parenthesis, so anything between the
        // prefix and that parenthesis is never part of the count.
        return "Deleted messages (${russian.substringAfter('(').removeSuffix(")")})"
    }
    // Counted contacts header. "Контакты (5)" becomes "Contacts (5)". The bare "Контакты" without
    // a count is caught earlier by the exact table lookup.
    if (russian.startsWith("Контакты (")) {
        // If the text has no closing parenthesis, `removeSuffix` leaves the tail as it is, so the
        // result is still wrapped in a new pair of parentheses.
        return "Contacts (${russian.substringAfter('(').removeSuffix(")")})"
    }
    // Local search result header with a hit count after a middle dot. "Найдено в локальном кэше ·
    // 7" keeps everything after the first "· ", giving "Found in local cache · 7".
    if (russian.startsWith("Найдено в локальном кэше · ")) {
        // The separator includes the trailing space, so the count is copied without a leading
        // blank.
        return "Found in local cache · ${russian.substringAfter("· ")}"
    }
    // Confirmation that carries the destination number. Everything after the first "на " is copied
    // verbatim, so "Код отправлен на 555" becomes "Code sent to 555". The prefix itself contains
    // no earlier "на ", so the split lands on the intended word.
    if (russian.startsWith("Код отправлен на ")) {
        // The number or address after the split is not translated or reformatted; it is shown
        // exactly as the Russian source held it.
        return "Code sent to ${russian.substringAfter("на ")}"
    }
    // Verification prompt whose tail is the phone number the SMS will go to; it is matched on the
    // whole fixed lead-in so that shorter sentences sharing its opening words are not captured.
    if (
        russian.startsWith("Пройдите официальную проверку MAX, чтобы получить SMS на ")
    ) {
        // The tail after "SMS на " has one trailing period removed, so a sentence ending in "… SMS
        // на 555." yields "… SMS at 555" and the period is not repeated inside the English
        // template.
        return "Complete the official MAX verification to receive an SMS at ${
            russian.substringAfter("SMS на ").removeSuffix(".")
        }"
    }
    // Hint lines keep their payload as written. "Подсказка: abc" becomes "Hint: abc".
    // `removePrefix` cuts only the leading label, so a second "Подсказка: " later in the text
    // stays.
    if (russian.startsWith("Подсказка: ")) {
        // The hint body is not looked up in the table, so a Russian hint body remains in Russian
        // after the English label.
        return "Hint: ${russian.removePrefix("Подсказка: ")}"
    }
    // Video captions with an identifier after '#'. "Видеозапись #42" becomes "Video #42"; the
    // identifier is copied unchanged.
    if (russian.startsWith("Видеозапись #")) {
        // `removePrefix` is used rather than a split, so any further '#' characters in the
        // identifier are preserved.
        return "Video #${russian.removePrefix("Видеозапись #")}"
    }
    // Selection counter. "Выбрано: 3" becomes "Selected: 3". The bare word "Выбрано" without a
    // colon has its own exact table entry and never reaches this rule.
    if (russian.startsWith("Выбрано: ")) {
        // Only the label is replaced; the count or list after the colon and space passes through
        // as is.
        return "Selected: ${russian.removePrefix("Выбрано: ")}"
    }
    // Last-seen status with a time or date tail. "был(а) в 14:05" becomes "Last seen at 14:05".
    // The prefix has no space before its '(', so the generic parenthesis rule below would not
    // match it anyway.
    if (russian.startsWith("был(а) в ")) {
        // The exact table entry for the bare prefix "был(а) в " returns "Last seen at " with
        // nothing after it, so both the empty and the filled form translate consistently.
        return "Last seen at ${russian.removePrefix("был(а) в ")}"
    }
    // Voice message preview with a duration or similar tail after the middle dot. "Голосовое ·
    // 0:12" becomes "Voice message · 0:12".
    if (russian.startsWith("Голосовое · ")) {
        // The tail keeps its original formatting because only the prefix is swapped.
        return "Voice message · ${russian.removePrefix("Голосовое · ")}"
    }
    // Forward action with a count. "Переслать (3)" takes the text after the prefix, "3)", cuts at
    // the first ')' to get "3", and yields "Forward (3) to chat". Any text after that parenthesis
    // is dropped.
    if (russian.startsWith("Переслать (")) {
        // This rule must run before the generic parenthesis rule, which would otherwise render the
        // same input as "Forward (3)" from the plain "Переслать" entry and lose the "to chat"
        // wording.
        return "Forward (${russian.substringAfter("Переслать (").substringBefore(')')}) to chat"
    }
    // Closed poll summary. "Опрос завершён · 42 голоса" takes the text after the dot, "42 голоса",
    // keeps only its first word, "42", and yields "Poll ended · 42 votes". Whatever Russian plural
    // form follows the number is discarded.
    if (russian.startsWith("Опрос завершён · ")) {
        // Placed before the " голосов" suffix rule on purpose, because "Опрос завершён · 5
        // голосов" also ends with that suffix and would otherwise lose its "Poll ended" prefix.
        return "Poll ended · ${russian.substringAfter("· ").substringBefore(' ')} votes"
    }
    // Vote count with the plural form " голосов". "17 голосов" becomes "17 votes". The match is on
    // that exact ending, so other grammatical forms such as " голоса" do not match here and fall
    // through to the later checks.
    if (russian.endsWith(" голосов")) {
        // Everything before the suffix, usually the number, is kept verbatim.
        return russian.removeSuffix(" голосов") + " votes"
    }
    // Edit history label followed by the earlier text. Any string beginning with this label
    // collapses to just "Before edit:", so whatever follows the colon is not shown in English. The
    // bare label alone is already answered by the exact table entry.
    if (russian.startsWith("Было до изменения:")) return "Before edit:"
    // Generic "base (detail)" rule for labels with a count or note in trailing parentheses.
    // `lastIndexOf(" (") > 0` requires some text before the bracket, so a string that begins with
    // " (" is skipped. Because the last occurrence is used, earlier parentheses stay in the base.
    if (russian.lastIndexOf(" (") > 0 && russian.endsWith(")")) {
        // The base is everything before the last " (". For "Участники (24)" the base is
        // "Участники".
        val base = russian.substringBeforeLast(" (")
        // The base is translated through the table when possible and otherwise kept in Russian;
        // the parenthesised part is never translated. "Участники (24)" becomes "Members (24)", and
        // an unknown base such as "Xyz (1)" stays "Xyz (1)".
        return "${englishCopy[base] ?: base} (${russian.substringAfterLast(" (").removeSuffix(")")})"
    }
    // Identifier strings beginning with "ID " or "ID: " come back exactly as passed in.
    if (russian.startsWith("ID ") || russian.startsWith("ID: ")) return russian
    // Fallback: text with no table entry and no matching pattern is shown in Russian rather than
    // failing, so a missing translation degrades to the source string.
    return russian
}

/**
 * One-way table from exact Russian text to English, built once on first access of this file's
 * top-level state. Lookup is exact and case-sensitive: "В сети" and "в сети" are separate entries,
 * and "..." and "…" count as different keys. Several Russian keys share an English value, for
 * example three words that all become "Small". Some entries map a string to itself, which makes
 * the exact-match step return it immediately instead of testing the pattern rules. With `mapOf`,
 * if a key were listed twice, the later pair would win.
 */
private val englishCopy = mapOf(
    "Выкл." to "Off",
    "Лёгкое" to "Soft",
    "Яркое" to "Bright",
    "Стеклянные панели" to "Glass panels",
    "Порядок вкладок" to "Tab order",
    "Поднять" to "Move up",
    "Опустить" to "Move down",
    "Вернуть стандартную панель" to "Reset navigation",
    "Неон" to "Neon",
    "Лёд" to "Ice",
    "Огонь" to "Fire",
    "Баннер" to "Banner",
    "Живая аватарка" to "Live avatar",
    "Заменить аватарку" to "Replace avatar",
    "Не удалось открыть аватарку. Выбери GIF, MP4 или WebM до 10 МБ." to
        "Cannot open this avatar. Choose a GIF, MP4 or WebM up to 10 MB.",
    "GIF, MP4 или WebM до 10 МБ. Звук отключён." to
        "GIF, MP4 or WebM up to 10 MB. Sound is muted.",
    "Живая аватарка и новые рамки пока доступны только на устройстве." to
        "Live avatars and new frames are currently available on this device only.",
    "Текст в списке" to "Chat list text",
    "Мелкий" to "Small",
    "Крупный" to "Large",
    "Аватарки в списке" to "Chat list avatars",
    "Освободить место для текста можно, скрыв фото" to
        "Hide photos to make room for text",
    "Переходы между экранами" to "Screen transitions",
    "Сдвиг" to "Slide",
    "Плавно" to "Fade",
    "Масштаб" to "Zoom",
    "Скорость переходов" to "Transition speed",
    "Быстро" to "Fast",
    "Обычно" to "Normal",
    "Медленно" to "Slow",
    "Повторить переход" to "Replay transition",
    "Цвет сообщений" to "Message color",
    "Входящие" to "Incoming",
    "Исходящие" to "Outgoing",
    "Оттенок HEX" to "HEX tint",
    "Из темы" to "Use theme",
    "Оттенок затемняется для читаемости текста." to
        "The tint is darkened to keep text readable.",
    "Шрифт сообщений" to "Message font",
    "Системный" to "System",
    "Книжный" to "Serif",
    "Моно" to "Mono",
    "Переход цвета в исходящих сообщениях" to
        "Blend colors in outgoing messages",
    "Тонкая рамка" to "Fine outline",
    "Выделять края пузырьков" to "Outline message bubbles",
    "Сбросить цвета и шрифт" to "Reset message styling",
    "Сетка" to "Grid",
    "Волны" to "Waves",
    "Сияние" to "Aurora",
    "Подобрать под телефон" to "Tune for this device",
    "Проверь подобранные настройки перед сохранением." to
        "Review the suggested settings before saving.",
    "Можно оставить «Авто» или указать, что тебе удобнее." to
        "Keep Auto or choose what works for you.",
    "Что важнее?" to "What matters most?",
    "Как расположить чаты и сообщения?" to
        "How much space should chats and messages use?",
    "Авто" to "Auto",
    "Плавность" to "Smoothness",
    "Батарея" to "Battery",
    "Применить" to "Apply",
    "Плотность сообщений" to "Message spacing",
    "Обычные анимации" to "Standard animations",
    "Экономия включена" to "Battery saver on",
    "Экономия выключена" to "Battery saver off",
    "Компактный вид" to "Compact view",
    "Свободный вид" to "Comfortable view",
    "Удалено" to "Deleted",
    "Удалённые сообщения" to "Deleted messages",
    "Пример сохранённого сообщения" to "Example of a preserved message",
    "Непрозрачность фона" to "Background opacity",
    "Рамка удалённого сообщения" to "Deleted message outline",
    "Выделять сообщение цветным контуром" to "Highlight the message with a colored outline",
    "Подпись «Удалено»" to "Deleted label",
    "Показывать текст рядом со значком корзины" to "Show text next to the trash icon",
    "Сбросить вид удалённых сообщений" to "Reset deleted message appearance",
    "Ищем сообщения…" to "Searching messages…",
    "Совпадений нет" to "No matches",
    "Нет загруженных сообщений" to "No messages loaded",
    "Имя пользователя MyMAX" to "MyMAX username",
    "Пользователи MyMAX" to "MyMAX users",
    "Значки и блокировки" to "Badges and bans",
    "Комментарии" to "Comments",
    "Комментариев пока нет" to "No comments yet",
    "Загрузить предыдущие" to "Load earlier comments",
    "Не удалось загрузить. Повторить" to "Couldn't load comments. Try again",
    "Повторить" to "Try again",
    "Избранное" to "Saved messages",
    "Участников" to "Members",
    "Активировать" to "Activate",
    "Активировать доступ администратора" to "Activate administrator access",
    "Заблокирован" to "Banned",
    "Облачный аккаунт MyMAX заблокирован." to "This MyMAX cloud account is banned.",
    "Одноразовый код" to "One-time code",
    "От 3 до 32 символов. Русские и английские буквы, цифры и подчёркивание. Имя видно другим пользователям." to
        "Use 3 to 32 characters: Cyrillic or Latin letters, digits, and underscores. Other users can see your username.",
    "Сохранить и показать" to "Save and show",
    "Чтобы ник был виден в карточке, MyMAX добавит короткий код в публичное поле «О себе» в MAX. Остальной текст сохранится." to
        "MyMAX adds a short code to the public About field in MAX so your username appears on your profile card. The rest of the text stays the same.",
    "Непрочитанные" to "Unread",
    "Нет непрочитанных чатов" to "No unread chats",
    "Скопировано" to "Copied",
    "Давай обсудим обновление и выберем оформление для чата." to
        "Let's talk about the update and pick a design for the chat.",
    "Размер аватарок" to "Avatar size",
    "Маленькие" to "Small",
    "Средние" to "Medium",
    "Большие" to "Large",
    "Отметка непрочитанного" to "Unread indicator",
    "Число" to "Count",
    "Точка" to "Dot",
    "Две строки превью" to "Two-line previews",
    "Показывать больше текста последнего сообщения" to
        "Show more of the latest message",
    "Разделители чатов" to "Chat separators",
    "Показывать линии между строками списка" to "Show lines between chats",
    "Разовая покупка · навсегда" to "One-time purchase · lifetime access",
    "У вас уже есть MyMAX Plus навсегда" to "You already have lifetime MyMAX Plus",
    "Оплата MyMAX Plus сейчас недоступна" to "MyMAX Plus checkout is unavailable right now",
    "Быстрая настройка" to "Quick setup",
    "Эти параметры можно изменить в настройках MyMAX." to
        "You can change these options in MyMAX settings.",
    "Упростить переходы и отключить анимацию стикеров." to
        "Simplify transitions and stop sticker animations.",
    "Уведомления и приватность" to "Notifications and privacy",
    "Показывать уведомления о новых сообщениях." to
        "Show notifications for new messages.",
    "В чатах прочтения остаются на этом устройстве." to
        "Read status in chats stays on this device.",
    "Работа приложения" to "App performance",
    "Экономия батареи" to "Battery saver",
    "Снизить фоновую активность приложения." to
        "Reduce background activity.",
    "Сохранить и продолжить" to "Save and continue",
    "Архив удалённых сообщений" to "Deleted messages archive",
    "Архив удалённых сообщений пуст" to "The deleted messages archive is empty",
    "MyMAX · 1.0v beta" to "MyMAX · 1.0v beta",
    "Нативный клиент MAX (KMP v1.0.0)" to "Native MAX client (KMP v1.0.0)",
    "MAX пока не передал список участников" to "MAX has not provided the member list yet",
    "ID пользователя MAX" to "MAX user ID",
    "Отсканируйте код" to "Scan the code",
    "Варианты ответа не загружены" to "Poll options have not loaded",
    "В сети" to "Online",
    "в сети" to "online",
    "Фото" to "Photo",
    "Файлы" to "Files",
    "Голосовые" to "Voice messages",
    "Ссылки" to "Links",
    "Кто-то печатает..." to "Someone is typing…",
    "печатает..." to "is typing…",
    "был(а) в " to "Last seen at ",
    "Личный чат" to "Direct chat",
    "Канал" to "Channel",
    "Группа" to "Group",
    "Видео" to "Video",
    "Видео-обои" to "Video wallpaper",
    "Выбрана" to "Selected",
    "Введите код из SMS" to "Enter the SMS code",
    "Видеозапись #\${video.videoId}" to "Video #\${video.videoId}",
    "Войти" to "Sign in",
    "Вход по QR-коду" to "Sign in with QR code",
    "Вход по номеру телефона" to "Sign in with phone number",
    "Войти в MyMAX" to "Sign in to MyMAX",
    "Используйте свой аккаунт MAX" to "Use your MAX account",
    "Подключаемся к MAX…" to "Connecting to MAX…",
    "Нет соединения. Переподключаемся…" to "Offline. Reconnecting…",
    "Пройдите проверку, чтобы получить код входа" to
        "Complete the check to receive a sign-in code",
    "Повторная отправка через" to "Resend in",
    "Показать пароль" to "Show password",
    "Скрыть пароль" to "Hide password",
    "На другом устройстве откройте в MAX «Настройки → Устройства» и отсканируйте код." to
        "On another device, open Settings → Devices in MAX and scan this code.",
    "QR-код недоступен" to "QR code unavailable",
    "QR-код истёк" to "QR code expired",
    "Код действует ещё" to "Code expires in",
    "Выбрано: \${selectedMessageIds.size}" to "Selected: \${selectedMessageIds.size}",
    "Выбрать фото/видео" to "Choose photo/video",
    "Выданные значки" to "Awarded badges",
    "Выдача хранится на этом устройстве" to "Awards are stored on this device",
    "Выйти из аккаунта" to "Sign out",
    "Голосовать" to "Vote",
    "Загрузить более старые сообщения" to "Load older messages",
    "Загрузить ещё раз" to "Try again",
    "Загрузка чатов..." to "Loading chats…",
    "Звук уведомлений" to "Notification sound",
    "Значок выбран" to "Badge selected",
    "Закреплённое сообщение" to "Pinned message",
    "Запись голосового..." to "Recording voice message…",
    "Затемнение" to "Dim",
    "Затемнение обоев" to "Wallpaper dimming",
    "Значки" to "Badges",
    "Значки пользователей" to "User badges",
    "Изменить номер" to "Change number",
    "Информация" to "Information",
    "К сообщению" to "Reply",
    "Как выглядит диалог" to "Chat preview",
    "Канал (только чтение)" to "Channel (read only)",
    "Контакты" to "Contacts",
    "Каталог значков" to "Badge catalog",
    "Код подтверждения" to "Verification code",
    "Название" to "Name",
    "Найдено в локальном кэше · ${'$'}{messageHits.size}" to
        "Found in local cache · ${'$'}{messageHits.size}",
    "Написать" to "Message",
    "Настройки MyMAX" to "MyMAX settings",
    "Назад" to "Back",
    "Номер телефона" to "Phone number",
    "Облачный пароль" to "Cloud password",
    "Обновить QR-код" to "Refresh QR code",
    "Обои" to "Wallpaper",
    "Обои чата (фото или видео)" to "Chat wallpaper (photo or video)",
    "Отлично, всё чётко читается!" to "Great, everything is clear!",
    "Отмена" to "Cancel",
    "Отметить прочитанным" to "Mark as read",
    "Отправить повторно" to "Resend",
    "Отправлено" to "Sent",
    "Прочитано" to "Read",
    "Прочитали" to "Read by",
    "Прочитано · кто прочитал" to "Read · who read this",
    "MAX не передал список прочитавших" to "MAX did not provide the reader list",
    "Кто поставил реакцию" to "Who reacted",
    "Загружаю список реакций..." to "Loading reactions…",
    "Пока никто не поставил эту реакцию" to "No one has reacted with this yet",
    "Не удалось загрузить список реакций" to "Could not load the reaction list",
    "Закрыть" to "Close",
    "Не отправлено" to "Not sent",
    "Не установлены" to "Not set",
    "Фото-обои" to "Photo wallpaper",
    "Офлайн" to "Offline",
    "Очистить" to "Clear",
    "Очистить офлайн-кэш" to "Clear offline cache",
    "Пароль" to "Password",
    "Переслано" to "Forwarded",
    "По QR-коду" to "With QR code",
    "По номеру" to "With phone number",
    "Подтвердить" to "Confirm",
    "Подключение идет напрямую к официальному серверу MAX." to
        "The connection goes directly to MAX servers.",
    "Подключение к серверу MAX..." to "Connecting to MAX…",
    "Поиск контакта..." to "Search contacts…",
    "Поиск по сообщениям..." to "Search messages…",
    "Поиск по чатам и сохранённым сообщениям..." to "Search chats and saved messages…",
    "Поиск участников" to "Search members",
    "Получить код" to "Get code",
    "Предпросмотр чата" to "Chat preview",
    "Приватность и защита" to "Privacy & security",
    "Привет! Как смотрится новая тема?" to "Hi! How does the new theme look?",
    "Призрак" to "Ghost",
    "Антиудаление" to "Anti-delete",
    "Сохранять сообщения, удалённые собеседником" to "Keep messages deleted by the other person",
    "История изменений" to "Edit history",
    "Показывать исходный текст под изменённым сообщением" to "Show the original text below edited messages",
    "Уведомления" to "Notifications",
    "Системные уведомления о новых входящих сообщениях" to "System alerts for new incoming messages",
    "Фоновая работа" to "Background connection",
    "Удерживать подключение в фоне для стабильных уведомлений" to "Keep the connection alive in the background for notifications",
    "Не передавать интерактивный статус активности" to "Do not send interactive activity status",
    "Проверка безопасности MAX" to "MAX security check",
    "Профиль" to "Profile",
    "Оформление" to "Appearance",
    "Аккаунт" to "Account",
    "Приватность" to "Privacy",
    "Данные" to "Storage",
    "О приложении" to "About",
    "Темы, баннер и вид чатов" to "Themes, profile banner and chat style",
    "Профили, сессии и язык" to "Profiles, sessions and language",
    "Контакты, папки и избранное" to "Contacts, folders and favorites",
    "Активность, сообщения и уведомления" to "Activity, messages and notifications",
    "Архив и офлайн-кэш" to "Archive and offline cache",
    "Помощь и сообщество MyMAX" to "Help and MyMAX community",
    "Интерфейс" to "Interface",
    "Нижняя панель" to "Navigation bar",
    "Капсула" to "Pill",
    "Линия" to "Line",
    "Иконки" to "Icons",
    "Предпросмотр профиля" to "Profile preview",
    "Публичный профиль MyMAX" to "Public MyMAX profile",
    "Оформление в MyMAX" to "MyMAX profile appearance",
    "Показывать в каталоге MyMAX" to "Show in the MyMAX directory",
    "Имя, баннер и цвет ника будут видны в открытом каталоге. Изменения загружаются автоматически." to
        "Your name, banner, and name color appear in the public directory. Changes upload automatically.",
    "Имя в каталоге" to "Directory name",
    "В каталоге осталась прежняя версия оформления." to "The previous version of your appearance is still in the directory.",
    "Убрать из каталога" to "Hide from the directory",
    "Обновляем каталог MyMAX…" to "Updating the MyMAX directory…",
    "Оформление синхронизировано." to "Appearance synced.",
    "Для облака выбери JPG, PNG, GIF, WebP, MP4 или WebM." to "Choose JPG, PNG, GIF, WebP, MP4, or WebM for cloud sync.",
    "Баннер слишком большой для облака." to "The banner is too large to sync.",
    "Не удалось обновить оформление в каталоге." to "Couldn't update your appearance in the directory.",
    "Не удалось скрыть профиль в каталоге." to "Couldn't hide the profile from the directory.",
    "Взять оформление с другого аккаунта" to "Copy appearance from another account",
    "Копируем оформление…" to "Copying appearance…",
    "Скопировать оформление" to "Copy appearance",
    "Отправить моё оформление" to "Send my appearance",
    "Оформление в карточке MAX" to "Appearance in the MAX profile",
    "Связать с карточкой MAX" to "Link to MAX profile",
    "Убрать код из профиля MAX" to "Remove code from MAX profile",
    "Связать" to "Link",
    "Оформление связано с профилем MAX." to "Appearance linked to your MAX profile.",
    "Ссылка удалена из поля «О себе»." to "The code was removed from your bio.",
    "Не удалось изменить привязку. Проверь синхронизацию и подключение к MAX." to
        "Couldn't update the link. Check sync and your MAX connection.",
    "MyMAX добавит короткий код в публичное поле «О себе» в MAX, сохранив остальной текст. Другие пользователи MyMAX увидят оформление, когда откроют твою карточку." to
        "MyMAX adds a short code to your public MAX bio and keeps the existing text. Other MyMAX users see your appearance when they open your profile.",
    "Не удалось получить оформление. Проверь синхронизацию в настройках профиля." to
        "Couldn't get your appearance. Check sync in profile settings.",
    "Не удалось скопировать оформление." to "Couldn't copy appearance.",
    "Баннер и цвет ника выбранного аккаунта заменят оформление текущего профиля." to
        "This replaces the current profile's banner and name color with the selected account's appearance.",
    "Профили MyMAX" to "MyMAX profiles",
    "Имя профиля MyMAX" to "MyMAX profile name",
    "Профиль появится в разделе «Профили MyMAX» у других пользователей." to
        "Other users will see your profile in MyMAX profiles.",
    "Опубликовать профиль" to "Publish profile",
    "Профиль опубликован." to "Profile published.",
    "Профиль снят с публикации." to "Profile unpublished.",
    "Опубликованных профилей пока нет." to "There are no published profiles yet.",
    "Создайте свой профиль MyMAX заново." to "Create your MyMAX profile again.",
    "Введите имя профиля без управляющих символов." to "Enter a profile name without control characters.",
    "Показать ещё" to "Load more",
    "Повторить загрузку" to "Retry loading",
    "Сервер оформления пока не подключён." to "The appearance server is not connected yet.",
    "Для публикации выберите JPG, PNG, GIF, WebP, MP4 или WebM." to "Choose a JPG, PNG, GIF, WebP, MP4 or WebM file to publish.",
    "Баннер слишком большой для публикации." to "The banner is too large to publish.",
    "Не удалось связаться с сервером оформления. Попробуйте ещё раз." to "Could not reach the appearance server. Try again.",
    "Снять с публикации" to "Unpublish",
    "Подождите…" to "Please wait…",
    "Фото или видео" to "Photo or video",
    "Переход баннера" to "Banner fade",
    "Мягкий" to "Soft",
    "Глубокий" to "Deep",
    "Чёткий" to "Sharp",
    "Высота баннера" to "Banner height",
    "Низкий" to "Short",
    "Средний" to "Medium",
    "Высокий" to "Tall",
    "Автовоспроизведение баннера" to "Autoplay banner",
    "При выключении виден первый кадр" to "Show the first frame when off",
    "Рамка аватарки" to "Avatar frame",
    "Без рамки" to "None",
    "Акцент" to "Accent",
    "Градиент" to "Gradient",
    "Цвет ника" to "Nickname color",
    "По теме" to "Theme",
    "Цвет" to "Color",
    "Радуга" to "Rainbow",
    "Основной цвет" to "Primary color",
    "Второй цвет" to "Second color",
    "Не удалось открыть баннер. Выберите фото или видео до 30 МБ." to "Could not open banner. Choose a photo or video up to 30 MB.",
    "Пользователь MAX" to "MAX user",
    "Подключение..." to "Connecting…",
    "Прочитать все каналы" to "Mark all channels as read",
    "Сбросить" to "Reset",
    "Графит" to "Graphite",
    "Закат" to "Sunset",
    "Вид списка" to "List layout",
    "Обычный" to "Standard",
    "Плотный" to "Compact",
    "Карточки" to "Cards",
    "Форма аватарок" to "Avatar shape",
    "Круг" to "Circle",
    "Квадрат" to "Square",
    "Список чатов" to "Chat list",
    "Превью сообщений" to "Message previews",
    "Показывать последнее сообщение в списке чатов" to "Show the last message in the chat list",
    "Время в списке чатов" to "Chat list timestamps",
    "Показывать дату или время последнего сообщения" to "Show the date or time of the last message",
    "Счётчик на вкладке «Чаты»" to "Chats tab badge",
    "Число чатов с непрочитанными сообщениями" to "Number of chats with unread messages",
    "Сбросить вид списка и вкладок" to "Reset chat list and tab appearance",
    "Встроенный фон" to "Built-in background",
    "Однотонный" to "Solid",
    "Свечение" to "Glow",
    "Точки" to "Dots",
    "Сейчас в чате используются твои обои. Встроенный фон появится после их удаления." to "Your chat wallpaper is active. Clear it to use the built-in background.",
    "Новое сообщение" to "New message",
    "Системное сообщение" to "System message",
    "Снять" to "Remove",
    "Создать" to "Create",
    "Создать значок" to "Create badge",
    "Сообщение было удалено" to "Message was deleted",
    "Свой цвет" to "Custom",
    "Своя форма" to "Custom",
    "Свой HEX-цвет" to "Custom HEX color",
    "Формат: #AABBCC" to "Format: #AABBCC",
    "Скругление пузырей" to "Bubble corner radius",
    "Архив" to "Archive",
    "Тёмная" to "Dark",
    "Фиолетовая" to "Violet",
    "Изумрудная" to "Emerald",
    "Ледяная" to "Ice",
    "Режим невидимки" to "Ghost mode",
    "Установлены видео-обои (авто-заполнение)" to "Video wallpaper set (auto-fill)",
    "Установлены фото-обои" to "Photo wallpaper set",
    "Тема оформления" to "Appearance theme",
    "Стиль переписки" to "Chat style",
    "Собери свой вид чатов MyMAX" to "Make MyMAX chats yours",
    "Акцентный цвет" to "Accent color",
    "Цвет темы" to "Match theme",
    "Океан" to "Ocean",
    "Аметист" to "Amethyst",
    "Мята" to "Mint",
    "Роза" to "Rose",
    "Янтарь" to "Amber",
    "Плотность переписки" to "Chat spacing",
    "Свободно" to "Comfortable",
    "Компактно" to "Compact",
    "Форма сообщений" to "Bubble shape",
    "iOS" to "iOS",
    "Мягкая" to "Soft",
    "Классика" to "Classic",
    "Размер текста сообщений" to "Message text size",
    "Аватары участников" to "Member avatars",
    "Показывать аватары рядом с сообщениями" to "Show avatars beside messages",
    "Время сообщений" to "Message timestamps",
    "Показывать время рядом с сообщением" to "Show message timestamps",
    "Меньше анимаций" to "Reduce motion",
    "Упростить переходы между разделами" to "Use simpler section transitions",
    "Выбрано" to "Selected",
    "Убрать" to "Remove",
    "Удалено (сохранено антиудалением)" to "Deleted (kept by anti-delete)",
    "Удалить" to "Delete",
    "Управление ›" to "Manage ›",
    "Участники не найдены" to "No members found",
    "Участники" to "Members",
    "Файл" to "File",
    "›" to "›",
    "Без звука" to "Muted",
    "Было до изменения:" to "Before edit:",
    "Звук вкл." to "Sound on",
    "Открепить" to "Unpin",
    "Открепить чат" to "Unpin chat",
    "Закрепить чат сверху" to "Pin chat to top",
    "Включить уведомления" to "Enable notifications",
    "Отключить уведомления" to "Mute notifications",
    "Запись недоступна" to "Recording unavailable",
    "Загружаем историю…" to "Loading history…",
    "Загрузить ещё историю" to "Load more history",
    "Поиск в истории MAX…" to "Searching MAX history…",
    "Поиск MAX недоступен. Показаны совпадения из загруженной истории." to
        "MAX search is unavailable. Showing matches from the loaded history.",
    "Редактирование" to "Editing",
    "Ответ на сообщение" to "Replying to a message",
    "Изменить сообщение..." to "Edit message…",
    "Сообщение..." to "Message…",
    "Ответ" to "Reply",
    "Воспроизведение..." to "Playing…",
    "Голосовое сообщение" to "Voice message",
    "Пауза" to "Pause",
    "Воспроизвести" to "Play",
    "Открыть ссылку" to "Open link",
    "Контакты не найдены" to "No contacts found",
    "Список контактов пуст" to "No contacts yet",
    "Список чатов пуст" to "No chats yet",
    "Переслать в чат" to "Forward to chat",
    "Сообщение" to "Message",
    "Загрузить иконку" to "Upload icon",
    "Выдать себе" to "Award to yourself",
    "Уже выдано" to "Already awarded",
    "Подключено к серверу MAX" to "Connected to MAX servers",
    "Рукопожатие с сервером..." to "Handshaking with the server…",
    "Нет соединения, переподключение..." to "No connection, reconnecting…",
    "Пожаловаться на канал" to "Report channel",
    "Продолжить" to "Continue",
    "Прочитать" to "Mark as read",
    "Откроется системное меню отправки с названием и ID канала. Выбери MAX или отправь жалобу в поддержку MyMAX." to
        "The system share menu will open with the channel name and ID. Choose MAX or send a report to MyMAX support.",
    "Откройте MAX на другом устройстве -> Настройки -> Устройства -> Подключить устройство и отсканируйте код." to
        "On your other device, open MAX → Settings → Devices → Connect device, then scan the code.",
    "Вниз" to "Scroll down",
    "Закреплено" to "Pinned",
    "Закреплён" to "Pinned",
    "Закрыть видео" to "Close video",
    "Меню канала" to "Channel menu",
    "Редактировать профиль" to "Edit profile",
    "Имя" to "First name",
    "Фамилия" to "Last name",
    "О себе" to "About me",
    "Описание" to "Description",
    "Аватар" to "Avatar",
    "Редактировать группу" to "Edit group",
    "Редактировать канал" to "Edit channel",
    "Сменить фото" to "Change photo",
    "Отменить выбор" to "Undo selection",
    "Описание слишком длинное" to "The description is too long",
    "Не удалось загрузить данные. Попробуй ещё раз." to "Couldn't load the details. Please try again.",
    "Не удалось сохранить изменения. Попробуй ещё раз." to "Couldn't save changes. Please try again.",
    "Не удалось открыть фото. Выбери изображение до 10 МБ." to "Couldn't open the photo. Choose an image up to 10 MB.",
    "Покинуть канал" to "Leave channel",
    "Покинуть группу" to "Leave group",
    "Покинуть канал?" to "Leave this channel?",
    "Покинуть группу?" to "Leave this group?",
    "Чтобы снова получать сообщения, нужно заново вступить." to "To receive messages again, you’ll need to rejoin.",
    "Выходим…" to "Leaving…",
    "Не удалось выйти. Попробуй ещё раз." to "Couldn't leave. Please try again.",
    "Обновить" to "Refresh",
    "Очистить архив" to "Clear archive",
    "Отправить голосовое" to "Record voice message",
    "Папки MyMAX" to "MyMAX folders",
    "Переслать" to "Forward",
    "Прикрепить" to "Attach",
    "Скачать фото" to "Download photo",
    "Скрыть" to "Hide",
    "Смотреть" to "View",
    "Смотреть видео" to "Play video",
    "Снять выделение" to "Clear selection",
    "Значок удалён" to "Badge removed",
    "Копировать" to "Copy",
    "Отмена удаления" to "Undo delete",
    "Поделиться" to "Share",
    "Сохранить" to "Save",
    "Все" to "All",
    "Личные" to "Direct",
    "Группы" to "Groups",
    "Каналы" to "Channels",
    "Офлайн-режим (показан локальный кэш) · Переподключение..." to
        "Offline (showing local cache) · Reconnecting…",
    "Ничего не найдено" to "Nothing found",
    "Нет сообщений" to "No messages",
    "Поиск" to "Search",
    "Настройки" to "Settings",
    "Чаты" to "Chats",
    "Телефон" to "Phone",
    "Язык приложения" to "App language",
)
