// Stand-in for Facebook's sign-in service, which is not rebuilt and cannot be reached here: an
// auth adapter for the local Parse Server that accepts any Facebook login that carries an id and
// an access token.
module.exports = {
  validateAuthData(authData) {
    if (authData && authData.id && authData.access_token) {
      return Promise.resolve();
    }
    return Promise.reject(new Error('Facebook auth is invalid for this user.'));
  },
  validateAppId() {
    return Promise.resolve();
  },
};
