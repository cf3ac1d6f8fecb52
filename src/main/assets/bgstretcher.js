// Stretches a background image over the page, behind its content. Does what the pages of
// WebViewController call when they have a background image (bi):
// $(document).ready(fn) and $(selector).bgStretcher({images: [url], imageWidth: w, imageHeight: h}).
// Needs no jQuery; when jQuery is there it adds bgStretcher to it.
(function () {
	function stretch(el, settings) {
		var holder = document.createElement('div');
		var img = document.createElement('img');
		holder.className = 'bgstretcher';
		img.src = settings.images[0];
		holder.appendChild(img);
		el.insertBefore(holder, el.firstChild);
		function fit() {
			var w = window.innerWidth, h = window.innerHeight, r = settings.imageWidth / settings.imageHeight;
			img.style.width = (w / h > r ? w : Math.round(h * r)) + 'px';
			img.style.height = (w / h > r ? Math.round(w / r) : h) + 'px';
		}
		fit();
		window.addEventListener('resize', fit, false);
	}
	if (window.jQuery) {
		window.jQuery.fn.bgStretcher = function (settings) {
			return this.each(function () { stretch(this, settings); });
		};
		return;
	}
	window.$ = function (what) {
		return {
			ready: function (fn) {
				if (document.readyState == 'loading') document.addEventListener('DOMContentLoaded', fn, false);
				else fn();
			},
			bgStretcher: function (settings) {
				var els = document.querySelectorAll(what);
				for (var i = 0; i < els.length; i++) stretch(els[i], settings);
			}
		};
	};
})();
