/*
 * The opcodes of the chat protocol, in one place, with the payload each one carries. Every frame is
 * a MaxFrameCodec frame in one binary WebSocket message. A request goes out with cmd 0 and a fresh
 * seq; the server answers with the same seq and opcode, cmd 1 for a result, or cmd 3 for an error
 * whose payload is {error, message}. A push comes from the server with cmd 0 and seq 0.
 *
 * Shapes (all keys optional unless a request needs them):
 * - user: {id, firstName, lastName, phone, avatarUrl, description, lastSeen}; lastSeen is the time of the
 *   user's last activity on a connection
 * - chat: {id, type: DIALOG|CHAT|CHANNEL, title, description, avatarUrl, peerId (DIALOG),
 *   participants: [userId], owner, admins: [userId], lastMessage: message, pinnedMessage: message,
 *   lastEventTime, unread, canWrite, pinned, muted, commentsEnabled}; title and peerId are the
 *   reader's view of a dialog, and unread, pinned and muted are the reader's own.
 * - message: {id, cid, chatId, sender, time, text, attaches: [attach], link: {type: REPLY|FORWARD,
 *   message: {id, sender, text}}, reactionInfo: {counters: [{reaction, count}], yourReaction},
 *   status: EDITED|REMOVED, readBy: [userId], commentsCount, buttons: [{title, url}]}
 * - attach: {_type: PHOTO, url, width, height} | {_type: STICKER, url, animationUrl} |
 *   {_type: VIDEO, videoId, thumbnail, token, duration} | {_type: FILE, fileId, name, size} |
 *   {_type: AUDIO, audioId, url, duration} | {_type: POLL, poll: {pollId, title, answers:
 *   [{answerId, text, votes, chosen}], totalVotes, multiple, closed}}
 */
package ru.obvato.nativeapp.protocol

object MaxOpcode {
    /** {interactive} -> {} */
    const val PING = 1
    /** {deviceId, appVersion, timezone, osVersion, screen} -> {} ; first frame of every connection */
    const val HELLO = 6
    /** {phone} -> {verifyToken, codeLength, resendInMs} or {captchaUrl} when the phone needs a captcha */
    const val AUTH_START = 17
    /** {phone, captchaToken} -> {verifyToken, codeLength, resendInMs} */
    const val AUTH_CAPTCHA = 18
    /** {verifyToken, code} -> {token, profile: user} or {passwordTrackId, hint} */
    const val AUTH_CODE = 19
    /** {trackId, password} -> {token, profile: user} */
    const val AUTH_PASSWORD = 20
    /** {} -> {trackId, qrLink, expiresAt} */
    const val QR_START = 21
    /** {trackId} -> {token, profile: user} once the QR is confirmed, {} while it waits */
    const val QR_POLL = 22
    /** {token} -> {profile: user, chats: [chat], contacts: [user]} */
    const val LOGIN = 23
    /** {} -> {} ; the token stops working */
    const val LOGOUT = 24
    /** {ids: [userId]} -> {contacts: [user]} */
    const val CONTACTS = 32
    /** {firstName, lastName, description, photo: {name, mime, bytes}} -> {profile: user} */
    const val PROFILE_UPDATE = 34
    /** {} -> {chats: [chat]} */
    const val CHATS = 48
    /** {chatId, before: messageId, count} -> {messages: [message]} oldest first */
    const val HISTORY = 49
    /** {chatId, messageId} -> {} */
    const val MARK_READ = 50
    /** {chatId, muted, pinned, title, description} -> {chat} ; only the keys given change */
    const val CHAT_UPDATE = 55
    /** {chatId} -> {} */
    const val CHAT_LEAVE = 58
    /** {chatId} -> {members: [user]} */
    const val MEMBERS = 59
    /** {title, channel, participantIds} -> {chat} ; with one participant and no title, the dialog with that user */
    const val CHAT_CREATE = 63
    /** {chatId, notify, message: {cid, text, attaches, elements, link}} -> {message, chat} */
    const val MSG_SEND = 64
    /** {chatId} -> {} */
    const val TYPING = 65
    /** {chatId, messageIds, forMe} -> {} */
    const val MSG_DELETE = 66
    /** {chatId, messageId, text} -> {message} */
    const val MSG_EDIT = 67
    /** {query, chatId} -> {chats: [chat], messages: [message]} ; chatId limits it to one chat */
    const val SEARCH = 68
    /** {fromChatId, messageIds, toChatId} -> {messages: [message]} */
    const val FORWARD = 70
    /** {chatId, subscribe} -> {} ; a subscribed chat gets TYPING_PUSH */
    const val SUBSCRIBE = 75
    /** {chatId, cid, name, mime, bytes, kind: PHOTO|FILE|AUDIO|VIDEO} -> {message, chat} */
    const val UPLOAD = 80
    /** {chatId, messageId, videoId, token} -> {url} */
    const val VIDEO_URL = 83
    /** {chatId, messageId, fileId} -> {url} */
    const val FILE_URL = 88
    /** {chatId, messageId, before: messageId, count} -> {messages: [message]} oldest first */
    const val COMMENTS = 160
    /** {chatId, messageId, reaction: {reactionType, id}} -> {reactionInfo} */
    const val REACTION_ADD = 178
    /** {chatId, messageId} -> {reactionInfo} */
    const val REACTION_REMOVE = 179
    /** {chatId, messageId, reaction} -> {userIds} */
    const val REACTION_USERS = 180
    /** {chatId, messageId, answerIds} -> {message} */
    const val POLL_VOTE = 190

    /** push {chatId, message, chat} ; a new or changed (status EDITED) message */
    const val MESSAGE_PUSH = 128
    /** push {chatId, userId} */
    const val TYPING_PUSH = 129
    /** push {chatId, messageIds} ; messages deleted by another user */
    const val DELETE_PUSH = 142
    /** push {chatId, messageId, reactionInfo} ; reactionInfo.yourReaction is the receiver's own */
    const val REACTION_PUSH = 155
    /** push {chat} ; a chat was created, changed or left */
    const val CHAT_PUSH = 135
    /** push {userId, lastSeen} ; a contact was active */
    const val PRESENCE_PUSH = 132
}
