// PLACEHOLDER until its issue joins the real screen (pom: not yet joined); delete it then.
package com.lanmelia.streamcast.ui.activity

class MainActivity : androidx.appcompat.app.AppCompatActivity()
