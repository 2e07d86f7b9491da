// PLACEHOLDER until its issue joins the real screen (pom: not yet joined); delete it then.
package com.lanmelia.streamcast.activity

class MusicCastPlayer : androidx.appcompat.app.AppCompatActivity()
