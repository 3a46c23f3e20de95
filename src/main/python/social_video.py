"""Inspects and downloads one public social video for LocalSocialVideoEngine, with yt-dlp.

Both functions return a JSON string and never raise: {"ok": true, ...} or {"ok": false, "error": CODE}.
Under Chaquopy, NativeJs (QuickJS) is yt-dlp's JavaScript runtime for the challenges some sites set;
without Chaquopy's `java` module (plain CPython) no JavaScript runtime is given.
"""

import json
import os

import yt_dlp
from yt_dlp.networking import HEADRequest
from yt_dlp.utils import DownloadCancelled

try:
    from java import jclass
except ImportError:
    jclass = None

if jclass:
    from yt_dlp.extractor.youtube.jsc._builtin.ejs import EJSBaseJCP
    from yt_dlp.extractor.youtube.jsc.provider import register_provider
    from yt_dlp.globals import supported_js_runtimes
    from yt_dlp.utils._jsruntime import JsRuntime, JsRuntimeInfo

    class _NativeJsRuntime(JsRuntime):
        def _info(self):
            return JsRuntimeInfo('nativejs', 'NativeJs', '1', (1,))

    supported_js_runtimes.value['nativejs'] = _NativeJsRuntime

    @register_provider
    class NativeJsJCP(EJSBaseJCP):
        PROVIDER_NAME = 'nativejs'
        JS_RUNTIME_NAME = 'nativejs'

        def _run_js_runtime(self, stdin, /):
            # The challenge script prints its JSON answer with console.log, which evaluate returns.
            return str(jclass('com.raldarel.app.feature.downloads.data.NativeJs').evaluate(stdin))

_OPTIONS = {
    'quiet': True,
    'no_warnings': True,
    'noprogress': True,
    'noplaylist': True,
    'extract_flat': 'in_playlist',
    # An H.264 video with an AAC audio part, else one progressive MP4, else whatever the engine remuxes.
    'format': 'bv*[vcodec^=avc1]+ba[ext=m4a]/b[ext=mp4]/bv*+ba/b',
    'js_runtimes': {'nativejs': {}} if jclass else {},
}

# Checked in order against the lower-cased yt-dlp error message.
_CODES = (
    ('not a bot', 'rate_limited'),
    ('http error 429', 'rate_limited'),
    ('too many requests', 'rate_limited'),
    ('http error 503', 'busy'),
    ('drm protected', 'protected_content'),
    ('sign in', 'login_required'),
    ('log in', 'login_required'),
    ('login', 'login_required'),
    ('--cookies', 'login_required'),
    ('live event', 'live_not_supported'),
    ('unsupported url', 'unsupported_video'),
    ('requested format is not available', 'unsupported_video'),
    ('timed out', 'timed_out'),
)


class _Refused(Exception):
    pass


def _json(**fields):
    return json.dumps({key: value for key, value in fields.items() if value is not None})


def _code(error):
    if isinstance(error, _Refused):
        return str(error)
    message = str(error).lower()
    return next((code for text, code in _CODES if text in message), 'video_unavailable')


def _video(ydl, url):
    info = ydl.extract_info(url, download=False)
    if 'entries' in info:
        raise _Refused('single_video_required')
    if info.get('is_live') or info.get('live_status') in ('is_live', 'is_upcoming'):
        raise _Refused('live_not_supported')
    return info


def _size(ydl, info):
    """Bytes of the chosen format or parts, asking the server when yt-dlp has no size; None when unknown."""
    total = 0
    for part in info.get('requested_formats') or [info]:
        size = part.get('filesize') or part.get('filesize_approx')
        if not size and part.get('protocol') in ('http', 'https'):
            try:
                with ydl.urlopen(HEADRequest(part['url'], headers=part.get('http_headers'))) as response:
                    size = int(response.headers.get('Content-Length') or 0)
            except Exception:
                size = 0
        if not size:
            return None
        total += int(size)
    return total


def inspect(url):
    try:
        with yt_dlp.YoutubeDL(_OPTIONS) as ydl:
            info = _video(ydl, url)
            return _json(ok=True, title=info.get('title'), size=_size(ydl, info))
    except Exception as error:
        return _json(ok=False, error=_code(error))


def download(url, work_dir, callbacks):
    done = 0
    total = -1

    def hook(status):
        if not callbacks.active():
            raise DownloadCancelled()
        if status['status'] == 'downloading':
            callbacks.progress(done + int(status.get('downloaded_bytes') or 0), total)

    try:
        with yt_dlp.YoutubeDL(dict(_OPTIONS, progress_hooks=[hook])) as ydl:
            info = _video(ydl, url)
            total = _size(ydl, info) or -1
            paths = []
            # Each part (one progressive file, or video then audio) goes to its own file; the engine muxes.
            for index, chosen in enumerate(info.get('requested_formats') or [info]):
                part = {**info, **chosen}
                part.pop('requested_formats', None)
                path = os.path.join(work_dir, f'part{index}.{part["ext"]}')
                if not ydl.dl(path, part)[0] or not os.path.isfile(path):
                    raise _Refused('video_unavailable')
                paths.append(path)
                done += os.path.getsize(path)
            return _json(ok=True, paths=paths)
    except Exception as error:
        return _json(ok=False, error='cancelled' if not callbacks.active() else _code(error))
