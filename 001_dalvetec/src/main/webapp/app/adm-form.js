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
