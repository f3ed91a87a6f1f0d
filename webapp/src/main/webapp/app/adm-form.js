// Posts the admin login and setup forms with the X-Requested-With header, which the CSRF filter asks
// for and a plain form post cannot send, then shows the page again.
document.querySelector('form').addEventListener('submit', function (e) {
  e.preventDefault();
  var status = document.getElementById('status');
  fetch(this.action, {method: 'POST', headers: {'X-Requested-With': 'XMLHttpRequest'},
      body: new URLSearchParams(new FormData(this))})
    .then(function (response) {
      if (response.ok) {
        location.reload();
      } else {
        status.textContent = 'Refused (' + response.status + ').';
      }
    });
});

// The login page: when the OIDC service names its provider, the sign-in with it takes the place of
// the user/password form (which the OIDC configuration refuses).
var oidc = document.getElementById('oidc');
if (oidc) {
  fetch('../admin-anon/oidc/oidc-provider').then(function (response) {
    return response.ok ? response.text() : '';
  }).then(function (provider) {
    if (provider) {
      oidc.querySelector('span').textContent = provider;
      oidc.hidden = false;
      document.querySelector('form').hidden = true;
    }
  });
}
