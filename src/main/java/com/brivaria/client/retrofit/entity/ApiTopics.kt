/*
 * Data classes describing a response that pairs a code with a payload for one post, its author and
 * its topic. Every property is a nullable var with no default, so callers must null-check each
 * field they read.
 */
package com.brivaria.client.retrofit.entity

data class ApiTopics(
    var code: String?,
    var payload: Payload?
) {
    /**
     * The ids use different types: pid is an Int, while uid, tid and cid are Strings.
     */
    data class Payload(
        var pid: Int?,
        var uid: String?,
        var tid: String?,
        var content: String?,
        var timestamp: Long?,
        var deleted: Int?,
        var cid: String?,
        var isMain: Boolean?,
        var user: User?,
        var topic: Topic?,
        var index: Int?,
        var votes: Int?,
        var bookmarked: Boolean?,
        var display_edit_tools: Boolean?,
        var display_delete_tools: Boolean?,
        var display_moderator_tools: Boolean?,
        var display_move_tools: Boolean?,
        var selfPost: Boolean?,
        var timestampISO: String?
    ) {
        /**
         * groupTitle and custom_profile_info are untyped (Any), so readers must cast them before
         * use.
         */
        data class User(
            var uid: String?,
            var username: String?,
            var userslug: String?,
            var reputation: String?,
            var postcount: String?,
            var picture: String?,
            var signature: String?,
            var banned: Boolean?,
            var status: String?,
            var lastonline: String?,
            var groupTitle: Any?,
            var lastonlineISO: String?,
            var custom_profile_info: List<Any>?
        )

        /**
         * mainPid is a String while Payload.pid is an Int, so comparing the two needs a
         * conversion.
         */
        data class Topic(
            var tid: String?,
            var title: String?,
            var slug: String?,
            var cid: String?,
            var postcount: String?,
            var mainPid: String?
        )
    }
}
