// PLACEHOLDER until the issue "Cast a queue" joins the real fragment; delete it then.
package fragments

class MediaListFragment : androidx.fragment.app.Fragment() {
    var listType = 0
}
